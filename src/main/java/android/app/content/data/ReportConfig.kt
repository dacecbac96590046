/*
 * Report settings whose fields default to empty values; @Keep stops code shrinking from removing
 * or renaming them.
 */
package android.app.content.data

import androidx.annotation.Keep

@Keep
class ReportConfig {
    var network_diagnostic: NetworkDiagnostic = NetworkDiagnostic(emptyList())
    var project: List<String> = emptyList()
    var voucher: Voucher = Voucher("")
}
