/*
 * Pairs accumulated CPU seconds with process age in seconds for one sample.
 */
package performance

data class CpuTime(
    val cpuInSeconds: Float,
    val processInSeconds: Float
)
