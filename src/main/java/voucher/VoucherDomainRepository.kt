package voucher

import android.app.content.utils.ext.awaitData
import app.device.SystemUtils
import app.dns.DomainSwitchRepository
import app.game.GameManager

/**
 * Private constructor, so the only instance is the shared one, created under a lock on first
 * access.
 */
class VoucherDomainRepository private constructor() : DomainSwitchRepository() {
    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { VoucherDomainRepository() }
    }

    suspend fun fetchVoucherConfig(): ApiResult<VoucherResponseBean> {
        return getCurrentApi().getVoucherConfig(GameManager.getGameTypeName(), GameManager.getBrand(), SystemUtils.getEnvOrientation()).awaitData()
    }

    /**
     * Debug builds get a single host. Otherwise three comma-separated hosts are returned as the
     * spare domain list.
     */
    override fun getSpareDomainConfig() =
        if (GameManager.isDebugFlag()) "voucher-api.test-env.example"
        else "voucher-api.mirror-one.example,voucher-api.mirror-two.example,voucher-api.mirror-three.example"
}
