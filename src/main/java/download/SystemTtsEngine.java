/*
 * Speaks text through the platform TextToSpeech service, using a locale derived from the language
 * code. The first updateSeparator call creates the service. onInit runs when the service is ready
 * and applies the locale, pitch and rate stored so far. Later updateSeparator calls only report an
 * unavailable language to the owning engine. speakChunk queues one utterance, replacing any
 * pending one, and blocks the calling thread until the service stops speaking; release shuts the
 * service down so a later updateSeparator builds a new one.
 */
package download;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import app.util.ViewUtils;

import java.util.HashMap;
import java.util.Locale;

class SystemTtsEngine extends SpeechPlayer implements TextToSpeech.OnInitListener
{
	/**
	 * Every utterance carries this one id; with QUEUE_FLUSH at most one utterance from this class
	 * is queued at any time.
	 */
	private static final String UTTERANCE_ID = "i";

	private final Locale locale;
	/**
	 * Null until the first updateSeparator call and again after release; speakChunk dereferences
	 * it without a check, so updateSeparator must run first.
	 */
	private TextToSpeech tts;

	SystemTtsEngine(String language, SpeechEngine engine)
	{
		super(engine);
		this.language = language;
		this.locale = toLocale(language);
	}

	/**
	 * Null or empty input and "ja" both give Japan, and any unmatched code falls back to US.
	 * "pt-BR" keeps only the language part, and "id" maps to "in", the legacy Java code for
	 * Indonesian.
	 */
	private static Locale toLocale(String language)
	{
		if (TextUtils.isEmpty(language))
			return Locale.JAPAN;
		else if (language.equalsIgnoreCase("ja"))
			return Locale.JAPAN;
		else if (language.equalsIgnoreCase("ko"))
			return Locale.KOREA;
		else if (language.equalsIgnoreCase("zh-Hans"))
			return Locale.CHINA;
		else if (language.equalsIgnoreCase("zh-Hant"))
			return Locale.TRADITIONAL_CHINESE;
		else if (language.equalsIgnoreCase("th"))
			return new Locale("th");
		else if (language.equalsIgnoreCase("pt-BR"))
			return new Locale("pt");
		else if (language.equalsIgnoreCase("es"))
			return new Locale("es");
		else if (language.equalsIgnoreCase("id"))
			return new Locale("in");
		else if (language.equalsIgnoreCase("vi"))
			return new Locale("vi");
		else
			return Locale.US;
	}

	@Override
	VoiceInfo.Speaker[] getSpeakers()
	{
		return null;
	}

	@Override
	int updateSeparator(Context context)
	{
		super.updateSeparator(context);

		if (tts == null)
		{
			// This object is the init listener, so onInit applies the settings once the service is
			// ready; completion is found in speakChunk by polling isSpeaking, so these progress
			// callbacks do nothing.
			tts = new TextToSpeech(context, this);
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
			{
				@Override
				public void onStart(String utteranceId)
				{
				}

				@Override
				public void onError(String utteranceId)
				{
				}

				@Override
				public void onDone(String utteranceId)
				{
				}
			});
		}
		else if (tts.isLanguageAvailable(locale) < TextToSpeech.LANG_AVAILABLE)
		{
			// Reached only when the service already exists, so a missing voice is reported on
			// every later call, not only from onInit.
			engine.onLanguageUnavailable();
		}

		return 0;
	}

	@Override
	protected boolean isAvailable()
	{
		// False before updateSeparator has created the service, after release, and while the
		// locale is not supported.
		return tts != null && tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE;
	}

	@Override
	boolean initEngine(Context context)
	{
		return false;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	int speakChunk(String text, int timeoutMillis)
	{
		// Stays -1 only when the locale is unavailable; a failed speak call still yields 0.
		int resultCode = -1;

		if (tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE)
		{
			resultCode = 0;
			int speakResult;
			int queueMode = TextToSpeech.QUEUE_FLUSH;
			if (ViewUtils.isLollipopOrLater())
			{
				speakResult = tts.speak(text, queueMode, null, UTTERANCE_ID);
			}
			else
			{
				// The older three-argument speak takes stream and utterance id through this
				// parameter map.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTERANCE_ID);
				speakResult = tts.speak(text, queueMode, params);
			}

			if (speakResult == TextToSpeech.SUCCESS)
			{
				try
				{
					// Waits pauseLength before polling; if interrupted here, the utterance is
					// still waited out in 10 ms steps and the method then returns.
					Thread.sleep(pauseLength);
				}
				catch (InterruptedException e)
				{
					while (tts != null && tts.isSpeaking())
					{
						try
						{
							Thread.sleep(10);
						}
						catch (InterruptedException e2)
						{
						}
					}
					return resultCode;
				}

				// wait until the utterance has finished
				while (tts != null && tts.isSpeaking())
				{
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		}

		return resultCode;
	}

	@Override
	void release()
	{
		super.release();

		if (tts != null)
		{
			tts.stop();
			tts.shutdown();
			// Clearing the field makes the next updateSeparator create a new service.
			tts = null;
		}
	}

	@Override
	void setPitch(double pitch)
	{
		// Kept in the field so onInit can apply it when the service was not ready yet.
		this.pitch = (float)pitch;
		if (this.tts != null)
			this.tts.setPitch((float)pitch);
	}

	@Override
	void setSpeakerIndex(int index)
	{
	}

	@Override
	void setSpeechRate(double speechRate)
	{
		// Kept in the field so onInit can apply it when the service was not ready yet.
		this.speechRate = speechRate;
		if (this.tts != null)
			this.tts.setSpeechRate((float)speechRate);
	}

	@Override
	public void stop()
	{
		super.stop();

		if (tts != null)
			tts.stop();
	}

	/**
	 * On a failed status nothing is applied and the engine is not notified.
	 */
	@Override
	public void onInit(int status)
	{
		if (status == TextToSpeech.SUCCESS)
		{
			if (tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE)
			{
				tts.setLanguage(locale);
				tts.setPitch((float)pitch);
				tts.setSpeechRate((float)speechRate);
			}
			else
			{
				engine.onLanguageUnavailable();
			}
		}
	}

	@Override
	String[] getVoiceNames()
	{
		return null;
	}

	@Override
	String[] getLanguageCodes()
	{
		return null;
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
}
