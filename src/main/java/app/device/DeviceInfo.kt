/*
 * Assembles a plain-text device diagnostics report: Android version and kernel, a root guess,
 * maker and model, and CPU name and core count parsed from /proc/cpuinfo. It then adds screen
 * size, available and total RAM, battery level on Lollipop and later, and a GPU section.
 * buildReport is the only public entry point; it first fills memory info through ActivityManager,
 * then appends each line in a fixed order, calling the private readers as it goes. Banner lines
 * frame the report, and GpuInfo's text goes just before the closing one.
 */
package app.device

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import core.AppContext
import util.TextBreaker
import app.gpu.GpuInfo
import java.io.File
import java.util.Locale

object DeviceInfo {
    /** Whether the app runs on a car's screen (Android Automotive). */
    val isCar: Boolean
        get() = AppContext.get().packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_AUTOMOTIVE)


    /**
     * Each cpuinfo line is split on ':' and only lines with exactly two parts count, so 'processor
     * : 0', 'processor : 1' and 'Hardware : Foo' give 'Foo (2 cores)'. A model name line overrides
     * the name, while a Hardware line is used only while the name is still unknown.
     */
    private fun readCpuModel(): String {
        var hardwareName = "unknown"
        var cores = 0

        val cpuFile = File("/proc/cpuinfo")
        if(cpuFile.exists()) {
            cpuFile.forEachLine { line ->
                val separatedLine: List<String> = line.split(":").map { it.trim() }
                if(separatedLine.size == 2) {
                    // Spaces become underscores so that the 'model name' field matches model_name.
                    val fieldName = separatedLine[0].replace(" ", "_")

                    if(fieldName.contains("model_name")) hardwareName = separatedLine[1]
                    else if(fieldName == "processor") cores++
                    else if(fieldName.lowercase(Locale.getDefault()).contains("hardware") && hardwareName == "unknown")
                        hardwareName = separatedLine[1]
                }
            }
        }

        // Without processor lines the bare name is returned, and it stays 'unknown' if the file is
        // missing or has no matching field.
        if(cores > 0) return "$hardwareName ($cores cores)"

        return hardwareName
    }    

    // Root heuristics: test-keys build, Superuser.apk present, or a runnable "which su"
    private fun isRooted(): Boolean {
        val buildTags = Build.TAGS
        if (buildTags != null && buildTags.contains("test-keys")) return true

        try {
            if(File("/system/app/Superuser.apk").exists()) return true
        } 
        catch (e: Exception) { }

        return tryExec("/system/xbin/which su")
    }

    /**
     * Counts as true whenever the process can be started, without reading the command's output or
     * exit code.
     */
    private fun tryExec(command: String): Boolean {
        try {
            Runtime.getRuntime().exec(command)
            return true
        } 
        catch (e: Exception) {
            return false
        }
    }

    @JvmStatic
    fun buildReport(): String {
        val appCtx = AppContext.get()
        val ramInfo = ActivityManager.MemoryInfo()
        val activityManager = appCtx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // getMemoryInfo fills ramInfo in place, and its availMem and totalMem are read later for
        // the RAM line.
        activityManager.getMemoryInfo(ramInfo)

        
        var result = ""
        // OS
        result += "========= Android info =========\n"
        result += "Android " + Build.VERSION.RELEASE + " " + System.getProperty("os.arch") +
            " (sdk:" + Build.VERSION.SDK_INT + ")\n"
        result += "Kernel: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + "\n"
        result += "Rooted: " + (if(isRooted()) "yes" else "no") + "\n"
        // Device info
        result += "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
        result += "CPU: " + readCpuModel() + "\n"
        
        result += "Display: " + DisplayUtils.screenWidth(appCtx) + "x" + DisplayUtils.screenHeight(appCtx) + "\n"

        val availRam: String = TextBreaker.byteCountToString(ramInfo.availMem)
        val totalRam: String = TextBreaker.byteCountToString(ramInfo.totalMem)
        result += "RAM: " + availRam + " / " + totalRam + "\n"

        
        // battery
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val powerManager = appCtx.getSystemService(Context.POWER_SERVICE) as PowerManager
            val batteryManager = appCtx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            // Capacity is the remaining charge as a percentage, so a value of 80 prints as
            // 'Battery: 80% '.
            val powerLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            val isPowerSaveEnabled = powerManager.isPowerSaveMode

            result += "Battery: " + powerLevel + "% " + "Safe mode:" +
                (if(isPowerSaveEnabled == true) "yes" else "no") + "\n"
        }

        // GPU info
        result += GpuInfo.buildReport()

        result += "===============================\n"
        return result
    }

}
