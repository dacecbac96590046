/*
 * Singleton repository that sends voucher-related calls through currentApi, inherited from
 * DomainSwitchRepository, and supplies that base class with fallback hosts. Each call is a suspend
 * function that waits for the API's response.
 */
package voucher

import android.app.content.data.ReportConfig
import android.app.content.utils.ext.awaitData
import android.app.content.utils.ext.awaitResult
import app.device.SystemUtils
import app.dns.DomainSwitchRepository
import app.game.GameManager

class VoucherDomainRepository private constructor() : DomainSwitchRepository() {
    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { VoucherDomainRepository() }
    }

    suspend fun fetchVoucherConfig(): String {
        // The config request is keyed by game type name, brand and the current screen orientation.
        return currentApi.fetchGateConf(GameManager.getTypeName(), GameManager.getBrand(), SystemUtils.getEnvOrientation()).awaitData()
    }

    suspend fun fetchProjectConf(): ReportConfig {
        return currentApi.fetchProjectConf(GameManager.getTypeName()).awaitResult()
    }

    /**
     * Posts a report to baseUrl (a whole URL); needLog asks the server for a presigned log upload.
     */
    suspend fun report(baseUrl: String, query: Map<String, String>, body: Map<String, Any?>, needLog: Boolean): Any {
        @Suppress("UNCHECKED_CAST")
        return currentApi.postRequest(baseUrl, query, body as Map<String, Any>, needLog).awaitResult()
    }

    /**
     * Returns a comma-separated host list. When the debug flag is set, only the single test host
     * is offered.
     */
    override fun getSpareDomainConfig() =
        if (GameManager.isDebugFlag()) "voucher-api.test-env.example"
        else "voucher-api.mirror-one.example,voucher-api.mirror-two.example,voucher-api.mirror-three.example"
}
