/*
 * Wraps the single host string of a ReportConfig voucher.
 */
package android.app.content.data

data class Voucher(
    val host: String,
)
