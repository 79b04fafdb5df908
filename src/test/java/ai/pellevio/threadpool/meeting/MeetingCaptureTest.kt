/*
 * Tests meeting capture under Robolectric, with spoken audio fed through ShadowAudioRecord and a
 * whisper-cli program copied to where the app looks for its native binary. One test goes through
 * the view model: it checks that the Meeting setting gates the microphone and that transcript
 * lines appear. Another starts and stops the same AndroidMeetingMicEngine twice. The third
 * transcribes one window with a two-second pause and expects two speakers. MeetingTestAudio builds
 * the PCM with espeak-ng and plays it back at real-time pace.
 */
package ai.pellevio.threadpool.meeting

import ai.pellevio.threadpool.settings.DeviceCapabilities
import android.Manifest
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class MeetingCaptureTest {
    /**
     * The audio source is global Robolectric state, so it is cleared after each test.
     */
    @After
    fun clearMic() = ShadowAudioRecord.clearSource()

    @Test
    fun aMeetingCapturedFromTheMicrophoneShowsItsTranscriptLines() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val vm = MeetingApp.signedInViewModel(app, "kai@example.com")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        MeetingTestAudio.installWhisperStandIn(app)
        MeetingTestAudio.feedMicrophone(MeetingTestAudio.speech("What is the status of the project?"))

        // With Meeting off (Settings → Preferences) the capture declines and the microphone stays closed.
        DeviceCapabilities.save(app, DeviceCapabilities(meetingEnabled = false, backgroundIngestEnabled = false))
        vm.startMeetingCapture()
        // Gives the declined start time to set its status, and zero reads afterwards means the
        // audio source was never read.
        Thread.sleep(500)
        assertEquals("Enable Meeting in Settings → Preferences", vm.captureStatus.value)
        assertEquals(0, MeetingTestAudio.reads)

        DeviceCapabilities.save(app, DeviceCapabilities(meetingEnabled = true, backgroundIngestEnabled = false))
        vm.startMeetingCapture()
        // Waits on the main looper until more than one transcript line exists, and stops capture
        // before the last line is read.
        MeetingApp.awaitMain { vm.captureTranscript.value.size > 1 }
        vm.stopMeetingCapture()

        val said = vm.captureTranscript.value.last()
        assertTrue("${vm.captureTranscript.value} ${vm.captureStatus.value}", "status" in said && "project" in said)
    }

    @Test
    fun theMicrophoneRecordsAgainAfterAStop() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Every read returns the full request after 20 ms, so windows keep arriving until
            // stop.
            override fun readInByteArray(buf: ByteArray, offset: Int, size: Int, blocking: Boolean) = size.also { Thread.sleep(20) }
        })
        val mic = AndroidMeetingMicEngine()
        repeat(2) { round ->
            val windows = AtomicInteger()
            mic.start { _, _ -> windows.incrementAndGet() }
            val end = System.currentTimeMillis() + 5_000
            // Polls for three windows but gives up after five seconds, so a stalled engine fails
            // the assertion instead of hanging.
            while (windows.get() < 3 && System.currentTimeMillis() < end) Thread.sleep(20)
            mic.stop()
            Thread.sleep(200) // the recording thread ends after its current read
            assertTrue("windows of recording ${round + 1}: $windows", windows.get() >= 3)
        }
    }

    @Test
    fun aPauseBetweenRemarksStartsAnotherSpeaker() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        MeetingTestAudio.installWhisperStandIn(context)
        val bundle = MeetingWhisperCppModel.ensureBundle(context)
        val transcriber = WhisperCppMeetingTranscriber(
            bundle.resourcesRoot,
            WhisperCppMeetingTranscriber.processSpawn(bundle.cliPath, MeetingWhisperCppModel.modelPath(bundle.resourcesRoot)),
        ).apply { prepare() }
        // 64000 zero bytes are two seconds of silence at 16 kHz, 16-bit mono, the pause expected
        // to split the speakers.
        val pcm = MeetingTestAudio.speech("What is the status of the project?") + ByteArray(64000) +
            MeetingTestAudio.speech("The release ships on Friday.")

        val lines = transcriber.transcribeWindow(MeetingPcm.pcm16leToFloat(pcm))

        assertEquals(listOf("speaker_1", "speaker_2"), lines.map { it.speakerKey })
    }
}

/** Test audio and the whisper.cpp stand-in put where the app looks for its bundle. */
object MeetingTestAudio {
    /** The model where ensureModel leaves it, and stubs/whisper-cli as nativeLibraryDir/libwhisper_cli.so. */
    fun installWhisperStandIn(context: Context) {
        File(context.filesDir, "WhisperCpp/ggml-base.en.bin").apply { parentFile!!.mkdirs() }.writeText("stand-in model")
        val libDir = File(context.filesDir.parentFile, "lib").apply { mkdirs() }
        // With nativeLibraryDir pointing here, the app finds the copied program under
        // NATIVE_CLI_LIB.
        context.applicationInfo.nativeLibraryDir = libDir.path
        // Resolved against the working directory, so the tests must run from the directory that
        // holds stubs.
        File(System.getProperty("user.dir"), "stubs/whisper-cli/whisper-cli")
            .copyTo(File(libDir, MeetingWhisperCppModel.NATIVE_CLI_LIB), overwrite = true)
    }

    /** espeak-ng speech as 16 kHz mono 16-bit little-endian PCM. */
    fun speech(text: String): ByteArray {
        val wav = File.createTempFile("speech", ".wav")
        val p = ProcessBuilder("espeak-ng", "-s", "160", "-w", wav.path, text).inheritIO().start()
        // A missing or failing espeak-ng stops the test here with a clear message.
        check(p.waitFor() == 0) { "espeak-ng failed" }
        val bytes = wav.readBytes().also { wav.delete() }
        // Bytes 24 and 25 are the low half of the little-endian sample-rate field in a canonical
        // WAV header, which holds any rate up to 65535.
        val rate = (bytes[24].toInt() and 0xff) or ((bytes[25].toInt() and 0xff) shl 8)
        // Samples start after the 44-byte canonical header and are resampled from the file's own
        // rate.
        val samples = MeetingPcm.resampleLinear(MeetingPcm.pcm16leToFloat(bytes, 44), rate)
        // writeWav adds a 44-byte header again, which is cut off to leave raw PCM at two bytes per
        // sample.
        return MeetingPcm.writeWav(samples).copyOfRange(44, 44 + samples.size * 2)
    }

    /** How often the microphone fed by [feedMicrophone] has been read. */
    @Volatile var reads = 0

    /** The microphone plays [pcm], then silence, in real time. */
    fun feedMicrophone(pcm: ByteArray) {
        var pos = 0
        // Reset on each feed, so the count covers only reads of this audio.
        reads = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(buf: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                reads++
                val n = minOf(size, 3200)
                // Past the end of pcm the buffer is filled with zeros, so the microphone keeps
                // delivering silence.
                for (i in 0 until n) buf[offset + i] = if (pos + i < pcm.size) pcm[pos + i] else 0
                pos += n
                // n/32 milliseconds matches playback time at 32000 bytes per second, so a full
                // 3200-byte read takes 100 ms.
                Thread.sleep(n / 32L)
                return n
            }
        })
    }
}
