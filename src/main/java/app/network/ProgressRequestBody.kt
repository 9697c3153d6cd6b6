package app.network

import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

class ProgressRequestBody(
	private val delegate: RequestBody,
	private val callback: ProgressListener
) : RequestBody() {

	interface ProgressListener {
		fun onStarted()
		fun onProgress(percent: Int)
		fun onFinished()
	}
	
	private var progressSink: ProgressSink? = null

	override fun contentType() = delegate.contentType()

	override fun contentLength() = delegate.contentLength()

	/**
	 * Wraps the sink and updates callback about progress
	 */
	override fun writeTo(sink: BufferedSink) {
		// A new ProgressSink per call restarts the byte count, so a retried write reports from
		// zero again.
		val wrapped = ProgressSink(sink)
		progressSink = wrapped
		val bufferedSink = wrapped.buffer()

		delegate.writeTo(bufferedSink)

		// Flushing pushes the last buffered bytes through ProgressSink, so the final progress and
		// onFinished are reported.
		bufferedSink.flush()
	}

	inner class ProgressSink(delegate: Sink) : ForwardingSink(delegate) {
		private var bytesWritten: Long = 0

		/**
		 * This is where the interception happens. It intercepts data and writes it to the supplied sink
		 * @param source The buffer holding the data being written
		 * @param byteCount The amount of bytes we are processing here
		 */
		override fun write(source: Buffer, byteCount: Long) {
			// Only the first chunk, with nothing counted yet, triggers onStarted.
			if (bytesWritten == 0L) {
				callback.onStarted()
			}
			super.write(source, byteCount)
			// Flushing each chunk makes the reported progress match bytes handed to the underlying
			// sink.
			flush()

			bytesWritten += byteCount

			// Example: 512 of 2048 bytes gives 25. A contentLength of -1 (unknown) gives negative
			// or meaningless values.
			callback.onProgress((bytesWritten * 100.0f / contentLength()).toInt())

			// onFinished fires only when the count hits contentLength exactly, never for an
			// unknown length.
			if (bytesWritten == contentLength()) {
				callback.onFinished()
			}
		}
	}
}
