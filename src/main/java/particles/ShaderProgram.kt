/*
 * Builds a GL shader program from a single asset file. The text before the first [FS] marker is
 * the vertex source and the rest is the fragment source, with each #include <path> inlined.
 * rebuild prepends #define lines for the macro set plus a GLSL ES 3.00 or 1.00 header, then
 * compiles, links and points each texN sampler at texture unit N. Failures are logged and
 * reported, and leave linked false. The uniform setters act on whichever program is in use, so
 * bind() must come first.
 */
package particles

import app.bridge.BuildFlags
import app.bridge.ErrorReporter
import log.Log2
import rs.lib.mp.file.PathFileIo
import rs.lib.mp.pixi.MpPixiRenderer

class ShaderProgram (
    private val renderer: MpPixiRenderer,
    private val filePath: String,
    macros: Set<String>
    ) {

    /**
     * Locations 0..7 are bound to the names attrib0..attrib7 before linking.
     */
    private val maxAttributes = 8
    /**
     * Samplers tex0..tex7 are set to units 0..7 after linking.
     */
    private val maxTextures = 8

    /**
     * Sources after include expansion but without macros, kept so rebuild can apply a different
     * macro set.
     */
    private var vertexSource = ""
    private var fragmentSource = ""

    private var macros = macros
    private var program = 0
    private var linked = false

    private var errorLog: String? = null

    init {
        val text = PathFileIo.readText("assets://$filePath")

        if (text != null) {
            // Limit 2 splits only at the first [FS]. Without a marker the array has one element,
            // nothing is compiled, program stays 0 and linked stays false.
            val fs = Regex("\\[FS]").split(text, 2).toTypedArray()

            if (fs.size == 2) {
                // "shaders/p.glsl" gives "shaders"; a path without '/' gives "".
                val directory = filePath.substringBeforeLast('/', "")
                vertexSource = resolveIncludes(fs[0], directory)
                fragmentSource = resolveIncludes(fs[1], directory)

                rebuild(macros)
            }
        } else {
            Log2.i("Can't find shader file: $filePath")

            ErrorReporter.Debug.putString("fileName", filePath)
            ErrorReporter.Debug.report(IllegalStateException("Can't find shader file"))
        }
    }

    /**
     * Example: dir "shaders/fx/" and include "../common.glsl" become dir "shaders/fx", then
     * include "common.glsl" with dir "shaders", giving "shaders/common.glsl". Climbing above the
     * top leaves dir "" and returns the bare name. The loop needs includeValue to be at least
     * three characters, since substring(0, 3) throws otherwise.
     */
    private fun resolveIncludePath(dir: String, inclStr: String): String {
        var includeValue = inclStr
        var directory = dir

        while (directory.endsWith('/')) {
            directory = directory.substring(0, directory.length - 1)
        }

        while (includeValue.startsWith('/')) {
            includeValue = includeValue.substring(1, includeValue.length)
        }

        while (includeValue.substring(0, 3) == "../") {
            includeValue = includeValue.substring(3, includeValue.length)

            val separatorIndex = directory.lastIndexOf('/')
            directory = if (separatorIndex == -1) "" else directory.substring(0, separatorIndex)
        }

        return if (directory.isEmpty()) includeValue else "$directory/$includeValue"
    }

    /**
     * A negative location makes the following glUniform call a silent no-op under GL rules; debug
     * builds log it.
     */
    private fun getUniformLocation(name: String): Int {
        val loc = GL.getUniformLocation(program, name)

        if (BuildFlags.debug) {
            if (loc < 0) {
                Log2.i("getUniformLocation(): Uniform \"$name\" isn't valid for \"$filePath\"")
            }
        }

        return loc
    }

    /**
     * The shader is attached even when compilation fails. glDeleteShader after attaching only
     * marks it, so it lives until the program is deleted.
     */
    private fun compileShader(type: Int, source: String): Boolean {
        var succeeded = true
        val status = IntArray(1)
        val shader = GL.createShader(type)

        GL.shaderSource(shader, source)
        GL.compileShader(shader)

        GL.getShaderiv(shader, GL.compileStatus(), status, 0)
        if (status[0] != GL.trueValue()) {
            val errLog = GL.getShaderInfoLog(shader)
            errorLog = errLog
            Log2.i("${if (type == GL.vertexShader()) "Vertex" else "Fragment"} shader \"$filePath\" compilation failed:")
            Log2.i(errLog)
            val e = IllegalStateException("Shader compilation failed")
            ErrorReporter.Debug.putBoolean("isGlContextBound", renderer.canRenderNow())
            ErrorReporter.Debug.putString("fileName", filePath)
            ErrorReporter.Debug.putString("macros", getMacrosString())
            ErrorReporter.Debug.putString("errorLog", errLog)
            ErrorReporter.Debug.report(e)

            succeeded = false
        }

        GL.attachShader(program, shader)
        GL.deleteShader(shader)

        return succeeded
    }

    /**
     * Each pass replaces the first remaining #include with the file's text, so includes inside
     * inserted text are expanded on later passes. All of them resolve against the top-level file's
     * directory. A missing file stops expansion and leaves its directive in the source.
     */
    private fun resolveIncludes(source: String, dir: String): String {
        val includeStr = "#include"
        var result = source
        var fileName: String? = ""

        while (true) {
            val idx = result.indexOf(includeStr)

            if (idx == -1) {
                break
            }

            val idx2 = result.indexOf('<', idx) + 1
            val idx3 = result.indexOf('>', idx2)

            fileName = resolveIncludePath(dir, result.subSequence(idx2, idx3).toString())
            val shaderFile = PathFileIo.readText("assets://$fileName")

            if (shaderFile == null) {
                Log2.i("Preprocessor: Can't find shader file: $fileName")

                ErrorReporter.Debug.putString("fileName", fileName)
                ErrorReporter.Debug.report(IllegalStateException("Preprocessor: Can't find shader file"))

                break
            }

            // Replaces from the start of "#include" through the closing '>' inclusive.
            result = result.replaceRange(idx, idx3 + 1, shaderFile).toString()
        }

        return result
    }

    private fun linkProgram(vert: String, frag: String) {
        if (BuildFlags.debug) {
            GL.checkError("before Shader.recompile()")
        }

        // Deletes any previous program so rebuild can be called again with new macros.
        release()

        program = GL.createProgram()

        // Both stages are compiled even if the vertex stage fails, so each one's error log gets
        // reported.
        var error = !compileShader(GL.vertexShader(), vert)

        // Attribute bindings take effect at the next glLinkProgram, so they must precede it.
        for (i in 0 until maxAttributes) {
            GL.bindAttribLocation(program, i, "attrib" + i)
        }

        if (!compileShader(GL.fragmentShader(), frag)) {
            error = true
        }

        val status = IntArray(1)
        GL.linkProgram(program)
        GL.getProgramiv(program, GL.linkStatus(), status, 0)
        if (status[0] != GL.trueValue()) {
            // A link failure is reported only when compilation succeeded, to avoid a second report
            // for the same broken source.
            if (!error) {
                val infoLog = GL.getProgramInfoLog(program)
                Log2.i("Shader $filePath linkage failed:")
                Log2.i(infoLog)

                ErrorReporter.Debug.putString("fileName", filePath)
                ErrorReporter.Debug.putString("macros", getMacrosString())
                ErrorReporter.Debug.report(IllegalStateException(infoLog))
            }

            GL.deleteProgram(program)
            program = 0
            return
        }

        /* Load the initial uniforms. */
        bind()

        // glUniform1i applies to the program in use, hence the bind() above; missing samplers
        // return -1 and are skipped.
        for (i in 0 until maxTextures) {
            val loc = GL.getUniformLocation(program, "tex$i")

            if (loc >= 0) {
                GL.uniform1i(loc, i)
            }
        }

        GL.useProgram(0)

        // Reached only after a successful link, so linked is true exactly when both stages
        // compiled and the link succeeded.
        linked = !error

        if (BuildFlags.debug) {
            GL.checkError("Shader.recompile()")
        }
    }

    fun bind() {
        GL.useProgram(program)

        if (BuildFlags.debug) {
            GL.checkError("Shader.bind()")
        }
    }

    fun getFilePath(): String {
        return filePath
    }

    fun getMacros(): Set<String> {
        return macros
    }

    /**
     * Each macro is followed by a space, so "A B " has a trailing blank.
     */
    fun getMacrosString(): String {
        var str = ""

        for (macro in macros) {
            str += "$macro "
        }

        return str
    }

    fun getRenderer(): MpPixiRenderer {
        return renderer
    }

    fun isLinked(): Boolean {
        return linked
    }

    /**
     * Prepending in this order leaves #version on the first line, then the version-specific
     * defines, then the macro defines, then the source, since GLSL requires #version to come
     * first.
     */
    fun rebuild(macros: Set<String>) {
        this.macros = macros

        val src = arrayOf(vertexSource, fragmentSource)
        var macrosStr = ""

        for (macro in macros) {
            macrosStr += "#define " + macro + "\n"
        }

        src[0] = macrosStr + src[0]
        src[1] = macrosStr + src[1]

        if (renderer.getGlVersion() == 3) {
            // GLSL ES 3.00 drops attribute, varying and gl_FragColor; these defines map them to
            // in/out and to fragData_0, which the fragment source must declare as an output.
            src[0] = "#define attribute in\n#define varying out\n" + src[0]
            src[1] = "#define varying in\n#define gl_FragColor fragData_0\n" + src[1]

            src[0] = "#version 300 es\n" + src[0]
            src[1] = "#version 300 es\n" + src[1]
        } else {
            // GLSL ES 1.00 only has texture2D, so sources using texture and textureLod are
            // redirected to it.
            src[1] = "#define texture texture2D\n#define textureLod texture2D\n" + src[1]

            src[0] = "#version 100\n" + src[0]
            src[1] = "#version 100\n" + src[1]
        }

        linkProgram(src[0], src[1])
    }

    /**
     * program is 0 after the first call, so a repeat call only clears the flag again.
     */
    fun release() {
        if (program != 0) {
            GL.deleteProgram(program)
        }

        program = 0
        linked = false
    }

    /**
     * All setters below target the currently bound program.
     */
    fun setFloat(name: String, value: Float) {
        GL.uniform1f(getUniformLocation(name), value)
    }

    fun setInt(name: String, value: Int) {
        GL.uniform1i(getUniformLocation(name), value)
    }

    fun setVectorUniform(name: String, values: FloatArray, count: Int) {
        // Reads 3 * count floats from values.
        GL.uniform3fv(getUniformLocation(name), count, values, 0)
    }

    fun setMatrixUniform(name: String, values: FloatArray, count: Int) {
        GL.uniformMatrix4fv(getUniformLocation(name), count, false, values, 0)
    }

    fun setMat2Uniform(name: String, values: FloatArray, count: Int) {
        GL.uniformMatrix2fv(getUniformLocation(name), count, false, values, 0)
    }

    fun setFloatArrayUniform(name: String, values: FloatArray, count: Int) {
        GL.uniform1fv(getUniformLocation(name), count, values, 0)
    }

    fun setVec4Uniform(name: String, values: FloatArray, count: Int) {
        GL.uniform4fv(getUniformLocation(name), count, values, 0)
    }

    fun setVec2Uniform(name: String, values: FloatArray, count: Int) {
        // Despite the name this uploads vec4 data, so values must hold 4 * count floats.
        GL.uniform4fv(getUniformLocation(name), count, values, 0)
    }
}
