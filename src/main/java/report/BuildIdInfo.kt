/*
 * An architecture, a library name and that library's build id.
 */
package report

data class BuildIdInfo(val arch: String, val libraryName: String, val buildId: String)
