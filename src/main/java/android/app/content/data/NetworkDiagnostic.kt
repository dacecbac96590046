/*
 * Holds the list of target strings used for network diagnostics within ReportConfig.
 */
package android.app.content.data

data class NetworkDiagnostic(
    val targets: List<String>
)
