/*
 * Builds a plain-text diagnostic report from GL query strings and matches the renderer string
 * against hard-coded tables of known mobile GPU figures. buildReport writes an app header and the
 * raw GL strings, then adds capability lines chosen by the ES major version and the maximum
 * texture size. It appends a GPU section when lookupSpec recognizes the renderer. findCurrentSpec
 * runs the same lookup for the current renderer alone, and nothing is cached between calls.
 */
package app.gpu

import settings.AppSettings
import particles.GL
import time.TimeUtils

object GpuInfo {
    /**
     * Mutable holder that only lookupSpec fills. Unfilled fields keep zero or empty defaults, and
     * name receives the whole renderer string, not the parsed model key.
     */
    class GpuSpec {
        var year: Int = 0
        var gps: Float = 0.0f
        var gflops: Float = 0.0f
        var name: String = ""
    }

    /**
     * Assembles the report in a fixed order: app section, render strings, version-dependent
     * capabilities, texture size, then optional GPU figures. A null GL string in the first block
     * is concatenated as the text "null" rather than failing.
     */
    fun buildReport(): String {
        val renderer = GL.getString(GL.renderer())
        var report = "============= App =============\n" +
            "Version: " + AppSettings.FeatureFlags.versionName() + "\n" +
            "System time: " + TimeUtils.format(TimeUtils.now()) + "\n" +
            "========= Render info =========\n" +
            "GPU: " + GL.getString(GL.vendor()) + " " + renderer + "\n" +
            GL.getString(GL.version()) + "\n" +
            GL.getString(GL.shadingLanguageVersion()) + "\n"

        // With no version or extensions string, the report stops after the render info block and
        // has no capability, texture size or GPU lines.
        val version = GL.getString(GL.version()) ?: return report
        val extensions = GL.getString(GL.extensions()) ?: return report
        // Any version string without "OpenGL ES 3." counts as 2. For example, "OpenGL ES 3.2
        // V@..." gives 3, while "OpenGL ES 2.0" or a desktop GL string gives 2.
        val majorVersion = if (version.contains("OpenGL ES 3.")) 3 else 2

        // Each test is a substring match on the whole extensions string. "GL_OES_texture_3D"
        // satisfies texture_3D, and "GL_OES_texture_float_linear" alone also satisfies
        // OES_texture_float. The ES 3 branch reports only the two render-to-float lines.
        report += if (majorVersion == 2) {
            "3D textures: " + (if (extensions.contains("texture3D") or extensions.contains("texture_3D")) "yes" else "no") + "\n" +
                "F16 textures: " + (if (extensions.contains("OES_texture_half_float")) "yes" else "no") + "\n" +
                "F32 textures: " + (if (extensions.contains("OES_texture_float")) "yes" else "no") + "\n" +
                "Instancing: " + (if (extensions.contains("EXT_draw_instanced")) "yes" else "no") + "\n"
        } else {
            "Render to float: " + (if (extensions.contains("color_buffer_float")) "yes" else "no") + "\n" +
                "Render to half float: " + (if (extensions.contains("color_buffer_half_float")) "yes" else "no") + "\n"
        }

        // getIntegerv writes through an array, so a one-element array serves as the out parameter
        // and index 0 holds the result.
        var textureSize = IntArray(1)
        GL.getIntegerv(GL.maxTextureSize(), textureSize)
        report += "Max texture size: " + textureSize[0] + "\n"

        // The GPU section appears only when the renderer string exists and lookupSpec returns a
        // spec; unknown GPUs add nothing.
        if (renderer != null) {
            val spec = lookupSpec(renderer)
            if (spec != null) {
                report += "========= GPU info =========\n" +
                    "Year: " + spec.year + "\n" +
                    "GP/s: " + spec.gps + "\n" +
                    "GFLOPS: " + spec.gflops + "\n"
            }
        }

        return report
    }

    /**
     * Returns null both when GL gives no renderer string and when the renderer is not in any
     * table.
     */
    fun findCurrentSpec(): GpuSpec? {
        val renderer = GL.getString(GL.renderer()) ?: return null
        return lookupSpec(renderer)
    }

    // Each table entry holds: release year, fill rate (GP/s), GFLOPS.
    fun lookupSpec(renderer: String): GpuSpec? {
        // Each branch yields a pair of parsed model and table entry, and the model is dropped. The
        // branches are tried in order, so a string containing both "Mali-" and "Adreno " takes the
        // Mali branch. Unmatched vendors return null from the whole function.
        val (_, entry) = when {
            renderer.contains("Mali-") || renderer.contains("Immortalis-") -> {
                // The model key is cut out of the renderer string and must equal a table key
                // exactly. For example, "Mali-T860 MP" becomes "T860" and "Mali-G78" becomes
                // "G78", while any other leftover text gives no match. replaceBefore leaves the
                // string unchanged when the delimiter is absent, so the Immortalis step does
                // nothing for Mali names.
                val parsedModel = renderer
                    .replaceBefore("Mali-", "")
                    .replaceBefore("Immortalis-", "")
                    .removePrefix("Mali-")
                    .removePrefix("Immortalis-")
                    .replaceAfter(')', "")
                    .removeSuffix(" MP")
                // Entry order is year, fill rate, GFLOPS. The casts at the end require an Int then
                // two Floats, so a literal written without the f suffix, which is a Double, would
                // throw ClassCastException there.
                val dataset = mapOf<String, List<Any>>(
                    "55" to listOf(2005, 0.1f, 5.0f),
                    "110" to listOf(2005, 0.1f, 5.0f),
                    "200" to listOf(2007, 0.2f, 5.0f),
                    "300" to listOf(2010, 0.5f, 5.0f),
                    "400" to listOf(2008, 0.5f, 5.4f),
                    "450" to listOf(2012, 2.6f, 11.9f),
                    "470" to listOf(2015, 0.65f, 20.8f),
                    "T604" to listOf(2010, 0.533f, 17.0f),
                    "T658" to listOf(2011, 0.533f, 17.0f),
                    "T622" to listOf(2013, 0.533f, 8.5f),
                    "T624" to listOf(2012, 0.533f, 19.2f),
                    "T628" to listOf(2012, 0.533f, 23.7f),
                    "T678" to listOf(2012, 0.533f, 23.7f),
                    "T720" to listOf(2013, 5.2f, 11.9f),
                    "T760" to listOf(2013, 10.4f, 26.2f),
                    "T820" to listOf(2015, 2.6f, 10.2f),
                    "T830" to listOf(2015, 2.6f, 32.3f),
                    "T860" to listOf(2015, 10.4f, 23.8f),
                    "T880" to listOf(2016, 13.6f, 34.0f),
                    "G31" to listOf(2018, 1.3f, 10.4f),
                    "G51" to listOf(2016, 3.9f, 10.4f),
                    "G71" to listOf(2016, 27.2f, 28.9f),
                    "G52" to listOf(2018, 6.8f, 40.8f),
                    "G72" to listOf(2017, 27.2f, 37.72f),
                    "G76" to listOf(2018, 27.2f, 57.6f),
                    "G57" to listOf(2019, 92.0f, 121.6f),
                    "G77" to listOf(2019, 92.0f, 108.76f),
                    "G68" to listOf(2020, 92.0f, 97.15f),
                    "G78" to listOf(2020, 92.0f, 97.15f),
                    "G310" to listOf(2021, 92.0f, 97.15f),
                    "G510" to listOf(2021, 92.0f, 97.15f),
                    "G610" to listOf(2021, 92.0f, 97.15f),
                    "G710" to listOf(2021, 92.0f, 164.8f),
                    "G615" to listOf(2022, 92.0f, 164.8f),
                    "G715" to listOf(2022, 92.0f, 164.8f)
                )
                parsedModel to dataset[parsedModel]
            }

            // For example, "Adreno (TM) 640" becomes "(TM) 640" and then "640", and "Adreno 320"
            // becomes "320". A trailing "L" is stripped so that, for example, "530L" looks up
            // "530".
            renderer.contains("Adreno ") -> {
                val parsedModel = renderer
                    .replaceBefore("Adreno ", "")
                    .removePrefix("Adreno ")
                    .removePrefix("(TM) ")
                    .replaceAfter(')', "")
                    .removeSuffix("L")
                val dataset = mapOf<String, List<Any>>(
                    "100" to listOf(2006, 0.133f, 1.2f),
                    "110" to listOf(2006, 0.133f, 1.2f),
                    "120" to listOf(2006, 0.133f, 1.2f),
                    "130" to listOf(2006, 0.133f, 1.2f),
                    "200" to listOf(2009, 0.245f, 3.92f),
                    "203" to listOf(2012, 0.294f, 9.4f),
                    "205" to listOf(2011, 0.266f, 8.51f),
                    "220" to listOf(2011, 0.532f, 17.0f),
                    "225" to listOf(2012, 0.8f, 25.6f),
                    "304" to listOf(2014, 0.8f, 19.2f),
                    "305" to listOf(2012, 0.8f, 21.6f),
                    "306" to listOf(2013, 0.8f, 19.2f),
                    "308" to listOf(2016, 1.0f, 24.0f),
                    "320" to listOf(2012, 2.7f, 86.4f),
                    "330" to listOf(2013, 4.624f, 147.9f),
                    "405" to listOf(2015, 4.6f, 52.8f),
                    "418" to listOf(2014, 4.6f, 153.6f),
                    "420" to listOf(2013, 4.8f, 153.6f),
                    "430" to listOf(2014, 6.6f, 332.8f),
                    "504" to listOf(2018, 6.7f, 43.2f),
                    "505" to listOf(2015, 6.7f, 43.2f),
                    "506" to listOf(2017, 6.7f, 124.8f),
                    "508" to listOf(2017, 6.7f, 166.4f),
                    "509" to listOf(2017, 6.7f, 184.3f),
                    "510" to listOf(2015, 6.7f, 153.6f),
                    "512" to listOf(2017, 6.7f, 217.6f),
                    "530" to listOf(2016, 8.1f, 334.3f),
                    "540" to listOf(2016, 8.1f, 567.5f),
                    "605" to listOf(2020, 8.1f, 273.0f),
                    "608" to listOf(2019, 8.1f, 273.0f),
                    "610" to listOf(2019, 8.1f, 273.0f),
                    "612" to listOf(2019, 8.1f, 216.3f),
                    "615" to listOf(2019, 8.1f, 358.4f),
                    "616" to listOf(2019, 8.1f, 384.0f),
                    "618" to listOf(2019, 8.1f, 422.4f),
                    "619" to listOf(2019, 8.1f, 536.0f),
                    "620" to listOf(2019, 8.1f, 576.0f),
                    "630" to listOf(2019, 8.1f, 727.0f),
                    "640" to listOf(2019, 9.4f, 1036.8f),
                    "642" to listOf(2019, 9.4f, 906.6f),
                    "643" to listOf(2019, 9.4f, 906.6f),
                    "650" to listOf(2019, 14.0f, 1202.1f),
                    "660" to listOf(2019, 14.0f, 1853.4f),
                    "675" to listOf(2019, 14.0f, 1585.9f),
                    "680" to listOf(2019, 14.0f, 1843.2f),
                    "685" to listOf(2019, 14.0f, 1812.4f),
                    "690" to listOf(2019, 14.0f, 2088.9f),
                    "702" to listOf(2021, 22.0f, 2764.8f),
                    "730" to listOf(2022, 22.0f, 2764.8f)
                )
                parsedModel to dataset[parsedModel]
            }

            // The branch requires "NVIDIA Tegra" but cuts at "Tegra". For example, "NVIDIA Tegra
            // 3" becomes " 3" and is trimmed to "3". replaceAfter keeps the "(" itself, so any
            // text from a parenthesis on stays in the key.
            renderer.contains("NVIDIA Tegra") -> {
                val parsedModel = renderer
                    .replaceBefore("Tegra", "")
                    .removePrefix("Tegra")
                    .replaceAfter("(", "")
                    .trim()
                val dataset = mapOf<String, List<Any>>(
                    "2" to listOf(2010, 1.6f, 4.8f),
                    "3" to listOf(2011, 4.16f, 4.8f),
                    "4" to listOf(2013, 2.688f, 97.0f),
                    "K1" to listOf(2014, 3.8f, 365.0f),
                    "X1" to listOf(2015, 16.0f, 512.0f),
                    "X2" to listOf(2016, 23.4f, 750.0f),
                    "Xavier" to listOf(2018, 22.0f, 845.0f),
                    "Orin" to listOf(2022, 128.0f, 5320.0f)
                )
                parsedModel to dataset[parsedModel]
            }

            else -> return null
        }

        // A recognized vendor with an unlisted model returns null here.
        val specValues = entry ?: return null
        // The fixed indices and casts depend on every table entry keeping the year, fill rate,
        // GFLOPS layout with Int, Float and Float types.
        return GpuSpec().apply {
            this.name = renderer
            this.year = specValues[0] as Int
            this.gps = specValues[1] as Float
            this.gflops = specValues[2] as Float
        }
    }
}
