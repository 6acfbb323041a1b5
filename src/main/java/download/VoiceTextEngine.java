/*
 * Synthesizes speech with per-language voice classes and plays the PCM output through an
 * AudioTrack. The constructor normalizes the language and builds a speaker table for it. It then
 * decodes a raw resource into voiceData and creates a 16 kHz mono 16-bit streaming track.
 * updateSeparator loads the selected voice and user dictionary whenever the chosen speaker differs
 * from the one last applied. speakChunk relies on that and synthesizes the text twice, once to
 * measure its duration and once to play it. EngineWrapper routes every native call to the class
 * picked by language and, for Japanese, by engineType.
 */
package download;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.text.TextUtils;

import app.bitmap.BitmapLoader;
import app.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import jp.co.dalvozo.library.RawResources;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

import kr.co.voiceware.HIKARI;
import kr.co.voiceware.HONG;
import kr.co.voiceware.HYERYUN;
import kr.co.voiceware.JULIE;
import kr.co.voiceware.RYO;

class VoiceTextEngine extends SpeechPlayer
{
	static final String BASE_URL = (Build.VERSION.SDK_INT < 21) ? "http://tts.example/voice" : "https://tts.example/voice";

	private final EngineWrapper engine2;

	/**
	 * Built once from the normalized language; for an unknown language its speakers stay null and
	 * most speaker operations do nothing.
	 */
	private VoiceInfo voiceTable;
	/**
	 * Source of the user dictionary; set to null after a failed copy so later voice changes skip
	 * copying.
	 */
	private String userDictPath;
	/**
	 * Decoded voice resource plus a trailing zero byte; null when decoding produced nothing, in
	 * which case no AudioTrack is created.
	 */
	private byte[] voiceData = null;
	/**
	 * Position in voiceTable.speakers chosen by setSpeakerIndex.
	 */
	private int voiceIndex = 0;
	/**
	 * Position whose voice is loaded; -1 means none, so the next updateSeparator differs from
	 * voiceIndex and reloads.
	 */
	private int appliedIndex = -1;
	private final String dataDir;

	VoiceTextEngine(Context context, String dataDir, String userDictPath, String lang, SpeechEngine engine)
	{
		super(engine);
		this.engine2 = new EngineWrapper(lang);
		this.dataDir = dataDir;
		this.userDictPath = userDictPath;
		language = lang;

		voiceTable = buildVoiceTable(getLanguage());
		// An unknown language leaves speakers null, so construction ends at the next check without
		// a track.
		if (voiceTable == null || !"voicetext".equals(voiceTable.type))
			return;

		VoiceInfo.Speaker[] speakers = voiceTable.speakers;
		if (speakers == null)
			return;

		if (speakers.length > 0)
			this.engine2.setEngineType(speakers[0].index);

		try
		{
			// Any Error from the native call, such as a failed library link, ends construction
			// with voiceData and audioTrack unset.
			this.engine2.unloadEngine();
		}
		catch (Error e)
		{
			return;
		}

		voiceData = loadVoiceData(context, this.engine2.getSampleRate());
		if (voiceData == null)
			return;

		int t1 = 16000;
		int t2 = AudioTrack.getMinBufferSize(t1, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is at least 16000 bytes, about half a second of 16-bit mono audio at 16 kHz,
		// and larger if the platform minimum is larger.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, t1, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(t1, t2), AudioTrack.MODE_STREAM);
	}

	private String getLanguage()
	{
		// Returns "ja", "en", "ko", "zh" for both Chinese variants, or "unknown".
		return engine2.getEngineName();
	}

	/**
	 * The argument is used as a raw resource id. Returns null when the resource is missing or
	 * decodes to zero bytes.
	 */
	private byte[] loadVoiceData(Context context, int sampleRate)
	{
		InputStream is = null;
		ByteArrayOutputStream os = null;

		byte[] data = null;

		try
		{
			is = context.getResources().openRawResource(sampleRate);
			os = new ByteArrayOutputStream();
			MrswMeCLSupporter.decodeMcryptStreamToStream(is, os);
			int size = os.size();
			if (size != 0)
			{
				// terminating zero byte
				os.write(0);
				data = os.toByteArray();
			}
		}
		catch (Resources.NotFoundException e)
		{
		}
		finally
		{
			FileUtils.closeQuietly(os);
			FileUtils.closeQuietly(is);
		}

		return data;
	}

	private int mapResultCode(int rc)
	{
		// Folds the engine's result codes: -5, -4, 0 and 1 become 0, anything else becomes -1; for
		// example, -2 maps to -1.
		return (rc == -5 || rc == -4 || rc == 0 || rc == 1) ? 0 : -1;
	}

	private int currentVoiceId()
	{
		if (voiceTable != null &&
			voiceTable.speakers != null &&
			0 <= voiceIndex && voiceIndex < voiceTable.speakers.length)
			return voiceTable.speakers[voiceIndex].index;
		return -1;
	}

	private String resolvePath(String fileName)
	{
		return FileUtils.joinPath(dataDir, fileName);
	}

	private String userDictFileName()
	{
		// For example, "ja" gives "ja_userdictionary.csv", resolved under dataDir.
		return String.format("%s_%s", getLanguage(), "userdictionary.csv");
	}

	/**
	 * Each speaker's index is the engineType its voice uses, so for Japanese 0 and 1 select the
	 * two Japanese voice classes in EngineWrapper.
	 */
	private static VoiceInfo buildVoiceTable(String language)
	{
		VoiceInfo voiceInfo = new VoiceInfo();
		voiceInfo.type = "voicetext";

		switch (language)
		{
		case "en":
			voiceInfo.speakers = new VoiceInfo.Speaker[1];
			voiceInfo.speakers[0] = new VoiceInfo.Speaker(0, "3.11.15.0_en01.dat", "Female", null); // Julie
			break;
		case "ja":
			voiceInfo.speakers = new VoiceInfo.Speaker[2];
			voiceInfo.speakers[0] = new VoiceInfo.Speaker(0, "3.11.15.0_ja01.dat", "Female", "HIKARI"); // Hikari
			voiceInfo.speakers[1] = new VoiceInfo.Speaker(1, "3.11.15.0_ja02.dat", "Male", "RYO"); // Ryo
			break;
		case "ko":
			voiceInfo.speakers = new VoiceInfo.Speaker[1];
			voiceInfo.speakers[0] = new VoiceInfo.Speaker(0, "3.11.15.0_ko01.dat", "Female", null); // Hyeryun
			break;
		case "zh":
			voiceInfo.speakers = new VoiceInfo.Speaker[1];
			voiceInfo.speakers[0] = new VoiceInfo.Speaker(0, "3.11.15.0_zh01.dat", "Female", null);
			break;
		}

		return voiceInfo;
	}

	private boolean loadVoice()
	{
		boolean okay = false;

		try
		{
			// Any exception, including an out-of-range index, makes this report failure; only a
			// load result of 0 counts as success.
			String path = resolvePath(voiceTable.speakers[currentVoiceId()].datFile);
			int rc = engine2.loadText(path, voiceData);
			okay = rc == 0;
		}
		catch (Exception e1)
		{
		}

		return okay;
	}

	private boolean loadUserDict()
	{
		boolean okay = false;

		if (!TextUtils.isEmpty(userDictPath))
		{
			try
			{
				String path = resolvePath(userDictFileName());
				// Only a result of 1 counts as loaded.
				okay = engine2.loadUserDict(1, path) == 1;
			}
			catch (Exception e1)
			{
			}
		}

		return okay;
	}

	private boolean copyUserDict()
	{
		boolean copied = false;

		if (!TextUtils.isEmpty(userDictPath))
		{
			InputStream is = null;
			FileOutputStream os = null;
			String filePath = resolvePath(userDictFileName());
			try
			{
				is = BitmapLoader.getInstance().openStream(userDictPath);
				os = new FileOutputStream(filePath);
				FileUtils.copyStream(is, os);
				copied = true;
			}
			catch (FileNotFoundException e1)
			{
				userDictPath = null; // prevent retrying
			}
			catch (IOException e)
			{
				userDictPath = null; // prevent retrying
			}
			finally
			{
				FileUtils.closeQuietly(os);
				FileUtils.closeQuietly(is);
			}
		}

		return copied;
	}

	@Override
	VoiceInfo.Speaker[] getSpeakers()
	{
		if (voiceTable != null)
		{
			return voiceTable.speakers;
		}

		return null;
	}

	@Override
	int updateSeparator(Context context)
	{
		super.updateSeparator(context);

		// Runs only when the speaker changed since the last successful load.
		if (appliedIndex != voiceIndex)
		{
			// Unloading comes before setEngineType because the wrapper dispatches by engineType,
			// so these calls reach the voice that is currently loaded.
			engine2.unloadEngine();
			engine2.unloadUserDict(1);

			appliedIndex = voiceIndex;
			engine2.setEngineType(currentVoiceId());

			if (!loadVoice())
			{
				// Resetting to -1 makes the next call retry the load; -5 is passed to the caller.
				appliedIndex = -1;
				return -5;
			}

			// The dictionary is copied again on every voice change; a failed dictionary load is
			// ignored.
			if (copyUserDict())
				loadUserDict();
		}

		return 0;
	}

	@Override
	protected boolean isAvailable()
	{
		return true;
	}

	@Override
	boolean initEngine(Context context)
	{
		return false;
	}

	@Override
	int speakChunk(String text, int timeoutMillis)
	{
		synchronized (this)
		{
			// Japanese text goes to Shift_JIS bytes through the library and is decoded back, with
			// one trailing zero byte dropped; a null result or a missing charset ends the chunk
			// with 0.
			if (engine2.language.equalsIgnoreCase("ja"))
			{
				byte[] b = MrswMeCLSupporter.unicodeToSJIS(text);
				if (b == null)
					return 0;

				try
				{
					int size = b.length;
					if (b[b.length - 1] == 0)
						--size;
					text = new String(b, 0, size, "Shift_JIS");
				}
				catch (UnsupportedEncodingException e)
				{
					return 0;
				}
			}

			synchronized (this)
			{
				settingsChanged = false;
				// Settings are passed as percentages: for example, pitch 1.0 gives 100 and rate
				// 1.5 gives 150. timeoutMillis is passed as the pause argument.
				int p = Math.round((float) pitch * 100.f);
				int s = Math.round((float) speechRate * 100.f);
				int v = Math.round((float) volume * 100.f);
				engine2.setPitchSpeedVolumePause(p, s, v, timeoutMillis);
				engine2.setCommaPause(pauseLength);

				int size, offset, current;
				byte[] buffer = null;
				boolean done;

				int rc = 0, mode = 0;
				current = 0;
				// first pass only measures the duration
				for (;;)
				{
					// Mode 0 starts synthesis and mode 1 continues it; a result of 1 marks the
					// last buffer.
					buffer = engine2.textToBuffer(text, mode);
					rc = engine2.textToBufferResult();
					if (buffer == null)
						return mapResultCode(rc);

					// 16-bit mono at 16 kHz is 32000 bytes per second, so 48000 bytes adds 1500
					// ms; each buffer's share is truncated on its own.
					current += buffer.length * 1000 / 32000;
					mode = 1;

					done = rc == 1;
					if (done)
						break;
				}
				currentDuration = current;

				if (currentDuration <= 0)
					return 0;

				offset = 0;
				size = 0;
				rc = 0;
				// The playing pass restarts synthesis from mode 0 with the same text and settings.
				mode = 0;
				// Ends early when stopped or when a setting changed; pausing polls every 100 ms
				// without writing.
				while (!stopped && !settingsChanged)
				{
					if (paused)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
						}
						continue;
					}

					if (offset >= size)
					{
						// Every buffer is written, so the method waits timeoutMillis and returns.
						if (rc == 1)
						{
							try
							{
								Thread.sleep(timeoutMillis);
							}
							catch (InterruptedException e)
							{
							}
							return 0;
						}

						buffer = engine2.textToBuffer(text, mode);
						rc = engine2.textToBufferResult();
						mode = 1;

						if (buffer == null)
							return mapResultCode(rc);

						size = buffer.length;
						offset = 0;
					}

					int rest = size - offset;
					// Writes at most 4000 bytes at a time, about 125 ms: a 10000-byte buffer goes
					// out as 4000, 4000 and 2000.
					current = Math.min(rest, 4000);
					if (audioTrack != null)
						audioTrack.write(buffer, offset, current);
					offset += current;
				}
			}

			// Reached after a stop or settings change, to reset the synthesis state.
			engine2.reset();
		}
		return 0;
	}

	@Override
	void release()
	{
		super.release();
		try
		{
			// Native Errors during unloading are swallowed so release still completes.
			engine2.unloadEngine();
			engine2.unloadUserDict(1);
		}
		catch (Error e)
		{
		}
	}

	/**
	 * Matches the speaker's index field, not its array position; an unmatched index keeps the
	 * current choice, and a change takes effect on the next updateSeparator.
	 */
	@Override
	void setSpeakerIndex(int index)
	{
		if (voiceTable == null || voiceTable.speakers == null)
			return;

		for (int i = 0; i < voiceTable.speakers.length; ++i)
		{
			VoiceInfo.Speaker speaker = voiceTable.speakers[i];
			if (speaker.index == index)
			{
				voiceIndex = i;
				break;
			}
		}
	}

	@Override
	String[] getVoiceNames()
	{
		if (voiceTable != null && voiceTable.speakers != null)
		{
			String[] names = new String[voiceTable.speakers.length];
			for (int i = 0; i < voiceTable.speakers.length; ++i)
				names[i] = voiceTable.speakers[i].datFile;
			return names;
		}

		return null;
	}

	@Override
	String[] getLanguageCodes()
	{
		// Returns the voice database file names, or null for a language the wrapper does not know.
		return engine2.getDatabaseFiles();
	}

	@Override
	public double getMinRate()
	{
		return 0.5; // 最低速度
	}

	@Override
	public double getMaxRate()
	{
		return 4.0; // 最高速度
	}

	/**
	 * Holds the raw language code and the selected voice type. Every method picks the matching
	 * voice class by language and, for Japanese, by engineType. With no match the fallbacks are
	 * null buffers, -101 as the buffer result, 11 from loadText and -4 from the dictionary calls.
	 */
	static private class EngineWrapper
	{
		private final String language;
		/**
		 * -1 until setEngineType; with Japanese this matches neither case, so calls fall back to
		 * the defaults.
		 */
		private int engineType = -1;

		EngineWrapper(String language)
		{
			this.language = language;
		}

		void reset()
		{
			// Mode 2 with no text, which speakChunk sends after its play loop.
			textToBuffer(null, 2);
		}

		int loadText(String path, byte[] data)
		{
			int ret = 11;

			if (language.equalsIgnoreCase("ja"))
			{
				switch (engineType)
				{
				case 0:
					ret = HIKARI.LOADTTS(path, data);
					break;
				case 1:
					ret = RYO.LOADTTS(path, data);
					break;
				}
			}
			else if (language.equalsIgnoreCase("en"))
			{
				ret = JULIE.LOADTTS(path, data);
			}
			else if (language.equalsIgnoreCase("ko"))
			{
				ret = HYERYUN.LOADTTS(path, data);
			}
			else if (language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant"))
			{
				ret = HONG.LOADTTS(path, data);
			}

			return ret;
		}

		int loadUserDict(int slot, String path)
		{
			int ret = -4;

			// The slot is emptied first, so a second load replaces the dictionary in it.
			unloadUserDict(slot);

			if (language.equalsIgnoreCase("ja"))
			{
				switch (engineType)
				{
				case 0:
					ret = HIKARI.LOADUserDict(slot, path);
					break;
				case 1:
					ret = RYO.LOADUserDict(slot, path);
					break;
				}
			}
			else if (language.equalsIgnoreCase("en"))
			{
				ret = JULIE.LOADUserDict(slot, path);
			}
			else if (language.equalsIgnoreCase("ko"))
			{
				ret = HYERYUN.LOADUserDict(slot, path);
			}
			else if (language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant"))
			{
				ret = HONG.LOADUserDict(slot, path);
			}

			return ret;
		}

		void setCommaPause(int pause)
		{
			if (language.equalsIgnoreCase("ja"))
			{
				switch (engineType)
				{
				case 0:
					HIKARI.SetCommaPause(pause);
					break;
				case 1:
					RYO.SetCommaPause(pause);
					break;
				}
			}
			else if (language.equalsIgnoreCase("en"))
			{
				JULIE.SetCommaPause(pause);
			}
			else if (language.equalsIgnoreCase("ko"))
			{
				HYERYUN.SetCommaPause(pause);
			}
			else if (language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant"))
			{
				HONG.SetCommaPause(pause);
			}
		}

		void setPitchSpeedVolumePause(int p, int s, int v, int pause)
		{
			if (language.equalsIgnoreCase("ja"))
			{
				switch (engineType)
				{
				case 0:
					HIKARI.SetPitchSpeedVolumePause(p, s, v, pause);
					break;
				case 1:
					RYO.SetPitchSpeedVolumePause(p, s, v, pause);
					break;
				}
			}
			else if (language.equalsIgnoreCase("en"))
			{
				JULIE.SetPitchSpeedVolumePause(p, s, v, pause);
			}
			else if (language.equalsIgnoreCase("ko"))
			{
				HYERYUN.SetPitchSpeedVolumePause(p, s, v, pause);
			}
			else if (language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant"))
			{
				HONG.SetPitchSpeedVolumePause(p, s, v, pause);
			}
		}

		byte[] textToBuffer(String text, int mode)
		{
			byte[] b = null;

			if (language.equalsIgnoreCase("ja"))
			{
				switch (engineType)
				{
				case 0:
					b = HIKARI.TextToBuffer(HIKARI.O, text, mode, -1, -1, -1, -1, 1, -1);
					break;
				case 1:
					b = RYO.TextToBuffer(RYO.O, text, mode, -1, -1, -1, -1, 1, -1);
					break;
				}
			}
			else if (language.equalsIgnoreCase("en"))
			{
				b = JULIE.TextToBuffer(JULIE.O, text, mode, -1, -1, -1, -1, 1, -1);
			}
			else if (language.equalsIgnoreCase("ko"))
			{
				b = HYERYUN.TextToBuffer(HYERYUN.O, text, mode, -1, -1, -1, -1, 1, -1);
			}
			else if (language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant"))
			{
				b = HONG.TextToBuffer(HONG.O, text, mode, -1, -1, -1, -1, 1, -1);
			}

			return b;
		}

		int textToBufferResult()
		{
			int ret = -101;

			if (language.equalsIgnoreCase("ja"))
			{
				switch (engineType)
				{
				case 0:
					ret = HIKARI.TextToBufferRTN();
					break;
				case 1:
					ret = RYO.TextToBufferRTN();
					break;
				}
			}
			else if (language.equalsIgnoreCase("en"))
			{
				ret = JULIE.TextToBufferRTN();
			}
			else if (language.equalsIgnoreCase("ko"))
			{
				ret = HYERYUN.TextToBufferRTN();
			}
			else if (language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant"))
			{
				ret = HONG.TextToBufferRTN();
			}

			return ret;
		}

		void unloadEngine()
		{
			if (language.equalsIgnoreCase("ja"))
			{
				switch (engineType)
				{
				case 0:
					HIKARI.UNLOADTTS();
					break;
				case 1:
					RYO.UNLOADTTS();
					break;
				}
			}
			else if (language.equalsIgnoreCase("en"))
			{
				JULIE.UNLOADTTS();
			}
			else if (language.equalsIgnoreCase("ko"))
			{
				HYERYUN.UNLOADTTS();
			}
			else if (language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant"))
			{
				HONG.UNLOADTTS();
			}
		}

		int unloadUserDict(int slot)
		{
			int ret = -4;

			if (language.equalsIgnoreCase("ja"))
			{
				switch (engineType)
				{
				case 0:
					ret = HIKARI.UNLOADUserDict(slot);
					break;
				case 1:
					ret = RYO.UNLOADUserDict(slot);
					break;
				}
			}
			else if (language.equalsIgnoreCase("en"))
			{
				ret = JULIE.UNLOADUserDict(slot);
			}
			else if (language.equalsIgnoreCase("ko"))
			{
				ret = HYERYUN.UNLOADUserDict(slot);
			}
			else if (language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant"))
			{
				ret = HONG.UNLOADUserDict(slot);
			}

			return ret;
		}

		String getEngineName()
		{
			if (language.equalsIgnoreCase("ja"))
			{
				return "ja";
			}
			else if (language.equalsIgnoreCase("en"))
			{
				return "en";
			}
			else if (language.equalsIgnoreCase("ko"))
			{
				return "ko";
			}
			else if (language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant"))
			{
				return "zh";
			}
			else
			{
				return "unknown";
			}
		}

		String[] getDatabaseFiles()
		{
			String[] ret = null;

			if (language.equalsIgnoreCase("ja"))
			{
				ret = new String[2];
				ret[0] = "tts_single_db_hikari.vtdb";
				ret[1] = "tts_single_db_ryo.vtdb";
			}
			else if (language.equalsIgnoreCase("en"))
			{
				ret = new String[1];
				ret[0] = "tts_single_db_julie.vtdb";
			}
			else if (language.equalsIgnoreCase("ko"))
			{
				ret = new String[1];
				ret[0] = "tts_single_db_hyeryun.vtdb";
			}
			else if (language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant"))
			{
				ret = new String[1];
				ret[0] = "tts_single_db_hong.vtdb";
			}

			return ret;
		}

		/**
		 * Returns the same raw resource id for all four languages and 0 otherwise; the constructor
		 * passes it to loadVoiceData.
		 */
		int getSampleRate()
		{
			int ret = 0;

			if (language.equalsIgnoreCase("ja"))
			{
				ret = RawResources.ttsData;
			}
			else if (language.equalsIgnoreCase("en"))
			{
				ret = RawResources.ttsData;
			}
			else if (language.equalsIgnoreCase("ko"))
			{
				ret = RawResources.ttsData;
			}
			else if (language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant"))
			{
				ret = RawResources.ttsData;
			}

			return ret;
		}

		void setEngineType(int type)
		{
			engineType = type;
		}
	}
}
