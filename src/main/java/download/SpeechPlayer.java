/*
 * Reads a text range aloud on a worker thread, one sentence-sized chunk at a time, passing each
 * chunk to the subclass's speakChunk() and reporting highlight ranges and positions to a
 * TtsListener. start() sets the range and launches the worker. pause() and stop() set volatile
 * flags and stop polling, and the worker checks the stop flag after each chunk. When the worker
 * ends it posts finishPlayback() to the Handler, which clears state and fires onStop. Character
 * positions are estimated from the AudioTrack playback head against the current chunk's start,
 * length and estimated duration, and are polled every 200 ms during unbounded runs.
 */
package download;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Handler;
import android.text.TextUtils;

import jp.co.dalvozo.mecl.MrswMeCLSupporter;

/**
 * Subclasses supply the engine: speakChunk() returns 0 to move on, 1 to retry with a shorter
 * range, 2 to switch substitution-tag handling, and any other value to end the run.
 */
abstract class SpeechPlayer {
    String language;
    /**
     * Range set by start(); endPosition is enforced only when bounded is true, and the worker
     * moves startPosition forward as chunks finish.
     */
    private int startPosition, endPosition;
    private boolean bounded;

    /**
     * Voice parameters, all 1.0 by default; only a change of speechRate raises settingsChanged,
     * while setPitch() and setVolume() just store the value.
     */
    double speechRate;
    double pitch;
    double volume;

    SpeechEngine engine;

    /**
     * Passed to speakChunk() as its silence_length for each normal chunk and replaced by 0 while a
     * range is being shrunk; setChunkLength() keeps it within 0..5000.
     */
    int chunkLength;
    int pauseLength;

    /**
     * Markers searched for in the text from getReadableText(); the worker avoids ending a chunk
     * between an opening marker and its closing one.
     */
    final String subTagOpen = "<VTML_SUB ";
    final String subTagClose = "</VTML_SUB>";

    // AudioTrack
    AudioTrack audioTrack;

    // Start position of the chunk currently being read.
    private int currentStart;

    // Length of the current chunk.
    private int currentLength;

    // Start position of the last highlighted range shown by UI.
    private int lastHighlightStart;

    // End position of the text already passed to the engine.
    private int lastTextEnd;

    // AudioTrack playback position at the start of the current chunk.
    private int playbackBase;

    // Estimated audio duration in milliseconds. -1 means estimation is not yet available.
    protected int currentDuration;

    // Separator used to look ahead for the next sentence while reading.
    private String sentenceSeparator;

    // State flags
    private volatile boolean active;    // TRUE while TTS is running.
    protected volatile boolean paused;  // TRUE while paused.
    protected volatile boolean stopped; // TRUE while stopping.
    /**
     * Raised by setSpeechRate(); after the current chunk the worker restarts reading from
     * getCurrentCharPos().
     */
    protected volatile boolean settingsChanged;

    private TtsListener listener;

    // Handler for delayed starts and position polling.
    private Handler handler;
    /**
     * At most one deferred start, replaced by scheduleStart() and removed by
     * cancelScheduledStart().
     */
    private DelayedStart pendingStart;

    // Worker thread
    private Thread thread = null;

    protected abstract boolean isAvailable();

    // Worker: splits the text into chunks at the sentence separator and passes
    // each chunk to speakChunk() until the text ends or playback stops.
    private final Runnable playbackRunnable = new Runnable() {
        // Runs on the Handler's thread after the worker returns; with active and stopped cleared,
        // a start() made from the onStop callback begins a new run.
        private void finishPlayback() {
            playbackBase = -1;
            currentDuration = -1;
            active = false;
            paused = false;
            stopped = false;
            stopPlayback();
        }

        @Override
        public void run() {
            // Drops audio left over from a previous run before this one plays.
            if (audioTrack != null) {
                audioTrack.flush();
                audioTrack.play();
            }

            // startPos is where the range being built starts, pos_start where the next separator
            // search begins (it runs ahead of startPos while a range is extended), pos_end is the
            // range end, and pos_next is where the following range starts.
            int startPos = startPosition;
            int pos_start = startPosition;
            int pos_end = 0;
            int pos_next = -1;
            boolean first = true;
            boolean spilledOverBy2 = false;
            boolean handleSubTag = false;
            // One-element array through which getReadableText() returns a length; findText() fills
            // pos, and pos[1] is taken as the range end.
            int[] dummy_length = new int[1];
            int[] pos = new int[2];

            while (true) {
                String speechData = null;
                int speechLength = 0;

                // Each pass builds one range or skips text with nothing readable; it leaves by
                // break to run again with new positions, or by return when the run ends.
                while (true) {
                    // A range is built only while startPos is non-negative and, in a bounded run,
                    // pos_next has not passed endPosition; otherwise, or after break prepare,
                    // speechData stays null and the run ends below.
                    prepare:
                    if ((!bounded || pos_next <= endPosition) && startPos >= 0) {
                        if (spilledOverBy2) {
                            // Shrinks the range after speakChunk() returned 1, by about half its
                            // length rounded down to even, and by at least 2. For pos_end -
                            // startPos = 10: 10/2 = 5, 5/2 = 2, 2*2 = 4, so pos_end drops by 4;
                            // for a length of 3 the 0 becomes 2.
                            int len = (pos_end - startPos) / 2 / 2 * 2;
                            if (len < 2)
                                len = 2;
                            // pos_next is raised to pos_end + 2 below, so once the shorter chunk
                            // succeeds, reading resumes just past it.
                            pos_next = pos_end -= len;
                        } else {
                            pos[0] = pos[1] = -1;
                            pos_next = MrswMeCLSupporter.getInstance().findText(sentenceSeparator, pos_start, pos);

                            // This read of the range only drives the highlight; null means nothing
                            // readable, so both starts jump to pos_next and the pass repeats.
                            String str = MrswMeCLSupporter.getInstance().getReadableText(startPos, pos[1], first, null);
                            if (str == null) {
                                startPos = pos_next;
                                pos_start = pos_next;
                                continue;
                            } else {
                                int speech_length = str.length();

                                // A trailing space is left out of the length used for the reported
                                // highlight end.
                                if (str.endsWith(" "))
                                    speech_length--;

                                int last_pos = MrswMeCLSupporter.getInstance().getCharPos(startPos, speech_length);
                                if (last_pos != -1) {
                                    // The highlight start moves only when this text reaches past
                                    // what was last passed to the engine; otherwise onProgress
                                    // still reports from the earlier start.
                                    if (lastTextEnd < last_pos)
                                        lastHighlightStart = startPos;

                                    if (listener != null)
                                        listener.onProgress(lastHighlightStart, last_pos);
                                }

                                // Limit speech making range
                                pos_end = pos[1];
                                // In a bounded run, an end that is missing or too far is clamped
                                // to endPosition.
                                if (bounded && (pos_end < 0 || pos_end > endPosition))
                                    pos_end = endPosition;

                                // Stop preparing text once the stop position is reached.
                                if (stopAt >= 0 && pos_end >= stopAt)
                                    break prepare;
                            }
                        }

                        if (!handleSubTag) {
                            pos[0] = startPos;
                            pos[1] = pos_end;
                            // The next range starts at least two characters past this end; a
                            // negative pos_next is left alone, so it later ends the run through
                            // startPos.
                            if (pos_next >= 0 && pos_next < pos_end + 2)
                                pos_next = pos_end + 2;
                            // This read also returns a length through dummy_length, which serves
                            // as the chunk length for position estimates unless the text is read
                            // again below.
                            speechData = MrswMeCLSupporter.getInstance().getReadableText(pos[0], pos[1], first, dummy_length);
                            speechLength = dummy_length[0];
                            if (speechData != null) {
                                // A closing tag comes first: the range starts inside a substitution.
                                int start_tag = speechData.indexOf(subTagOpen);
                                int end_tag = speechData.indexOf(subTagClose);
                                if (end_tag >= 0 && (start_tag < 0 || start_tag > end_tag)) {
                                    speechData = MrswMeCLSupporter.getInstance().getReadableText(pos[0], pos[1], first, null);
                                    speechLength = speechData.length();
                                } else {
                                    // Extend the range while the last opening tag is not closed
                                    start_tag = speechData.lastIndexOf(subTagOpen);
                                    if (start_tag >= 0) {
                                        start_tag += subTagOpen.length();
                                        if (speechData.indexOf(subTagClose, start_tag) < 0) {
                                            // Only pos_start moves, so the next pass finds the
                                            // following separator while startPos stays put; the
                                            // range grows until the opening marker is closed.
                                            pos_start = pos_next;
                                            continue;
                                        }
                                    }
                                }
                            }
                        } else {
                            // After speakChunk() returned 2, the same range is read again without
                            // the marker checks or the length array.
                            speechData = MrswMeCLSupporter.getInstance().getReadableText(startPos, pos_end, first, null);
                            speechLength = speechData.length();
                        }

                        // Set before the empty check, so skipped text also counts as passed in the
                        // next highlight comparison.
                        lastTextEnd = pos_end;
                        // first is passed as true only until a range has been read; a restart, a
                        // shrink or a switch to tag handling sets it again.
                        if (TextUtils.isEmpty(speechData)) {
                            startPos = pos_next;
                            pos_start = pos_next;
                            first = false;
                            continue;
                        }

                        first = false;
                    }

                    if (speechData != null) {
                        int nextAction;

                        // Timing for getCurrentCharPos(): chunk start and length, the playback
                        // head before this chunk, and a duration of -1 until the subclass sets an
                        // estimate.
                        currentStart = startPos;
                        currentLength = speechLength;
                        if ( audioTrack != null )
                            playbackBase = audioTrack.getPlaybackHeadPosition();
                        currentDuration = -1;

                        // A shrinking retry passes 0 instead of chunkLength; the return value
                        // chooses the next step.
                        nextAction = speakChunk(speechData, spilledOverBy2 ? 0 : chunkLength);
                        if (!stopped) {
                            // A rate change restarts from the estimated current character with all
                            // modes reset, and break returns to the outer loop. If the estimate is
                            // -1, startPos becomes negative and the run ends.
                            if (settingsChanged) {
                                pos_next = getCurrentCharPos();
                                spilledOverBy2 = false;
                                handleSubTag = false;
                                first = true;
                                startPosition = pos_next;
                                startPos = pos_next;
                                pos_start = pos_next;
                                break;
                            }

                            boolean proceed = true;
                            // 0 moves on to pos_next; 1 keeps startPos and shrinks the range on
                            // the next pass; a first 2 reads the same range in tag mode and a
                            // second 2 moves on; any other value ends the run.
                            switch (nextAction) {
                                case 0:
                                    spilledOverBy2 = false;
                                    handleSubTag = false;
                                    startPos = pos_next;
                                    break;
                                case 1:
                                    spilledOverBy2 = true;
                                    first = true;
                                    break;
                                case 2:
                                    if (!handleSubTag) {
                                        handleSubTag = true;
                                        first = true;
                                    } else {
                                        handleSubTag = false;
                                        startPos = pos_next;
                                    }
                                    break;
                                default:
                                    proceed = false;
                                    break;
                            }

                            if (proceed) {
                                // Setting pos_next to the new start lets the bounded check test it
                                // before the next separator is found.
                                pos_next = startPos;
                                startPosition = startPos;
                                pos_start = startPos;
                                break;
                            }
                        }
                    }

                    // End worker thread.
                    if (audioTrack != null) {
                        audioTrack.flush();
                        audioTrack.stop();
                    }

                    // Reached when stopped, when speakChunk() asks to end, or when no more text
                    // can be prepared; the cleanup is posted so that it runs on the Handler's
                    // thread rather than on the worker.
                    handler.post(() -> finishPlayback());
                    return;
                }
            }
        }
    };

    // Runs start() once a pending stop has finished.
    private class DelayedStart implements Runnable {
        private final Context context;
        private final int start;
        private final int end;
        private final boolean bounded;

        public DelayedStart(Context context, int start, int end, boolean bounded) {
            this.context = context;
            this.start = start;
            this.end = end;
            this.bounded = bounded;
        }

        @Override
        public void run() {
            // Goes through start() again, so if the stop is still in progress it is deferred
            // another 200 ms.
            start(context, start, end, bounded);
        }
    }

    /**
     * Leaves an already queued poll in place: it runs once more and does not repost. Both pause()
     * and stop() use this.
     */
    private void pausePlayback() {
        stopPolling(false);

        // Notify the application.
        if (listener != null)
            listener.onPause();
    }

    /**
     * Only unbounded runs poll; the listener gets onFinish both at a fresh start and on resume.
     */
    private void resumePlayback() {
        if (!bounded)
            startPolling();

        // Notify the application.
        if (listener != null)
            listener.onFinish();
    }

    /**
     * Removes any queued poll and clears highlight and timing state before onStop.
     */
    private void stopPlayback() {
        stopPolling(true);
        resetState();

        // Notify the application.
        if (listener != null)
            listener.onStop();
    }

    /**
     * start() cancels any pending request before it calls this, so only the newest deferred start
     * survives.
     */
    private void scheduleStart(Context context, int start, int end, boolean bounded) {
        pendingStart = new DelayedStart(context, start, end, bounded);
        handler.postDelayed(pendingStart, 200L);
    }

    private void cancelScheduledStart() {
        if (pendingStart != null) {
            handler.removeCallbacks(pendingStart);
            pendingStart = null;
        }
    }

    private boolean polling;
    /**
     * Removing before posting keeps a single poll chain even if polling was already on.
     */
    private void startPolling() {
        polling = true;
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
    }

    private void stopPolling(boolean disable) {
        polling = false;
        if (disable)
            handler.removeCallbacks(pollRunnable);
    }

    // Reports the playback position every 200 ms while polling is enabled.
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            pollPosition();
            if (polling)
                handler.postDelayed(pollRunnable, 200L);
        }
    };

    private void pollPosition() {
        if ( listener != null )
        {
            if ( audioTrack != null ) {
                // Report only once playback has moved past the chunk start.
                if (audioTrack.getPlaybackHeadPosition() != playbackBase) {
                    // An estimate of -1 is not reported.
                    int offset = getCurrentCharPos();
                    if (offset >= 0)
                        listener.onStatus(offset);
                }
            } else {
                // Without an AudioTrack, report the start position.
                listener.onStatus(startPosition);
            }
        }
    }

    private void resetState() {
        lastHighlightStart = -1;
        lastTextEnd = -1;
        playbackBase = -1;
        currentDuration = -1;
        active = false;
        paused = false;
        stopped = false;
    }

    /**
     * The ideographic full stop for ja and both Chinese codes, a single space for th, and a period
     * plus space for everything else. It returns 0 in this code; start() treats any other value as
     * a failed voice load.
     */
    int updateSeparator(Context context) {
        switch (language) {
            case "ja":
            case "zh-Hans":
            case "zh-Hant":
                sentenceSeparator = "。";
                break;
            case "ko":
            case "pt-BR":
            case "es":
            case "vi":
            case "id":
            case "en":
                sentenceSeparator = ". ";
                break;
            case "th":
                sentenceSeparator = " ";
                break;
            default:
                sentenceSeparator = ". ";
                break;
        }

        return 0;
    }

    /**
     * new Handler() binds to the constructing thread's Looper, so the player must be built on a
     * Looper thread; polls, delayed starts and finishPlayback() all run there.
     */
    SpeechPlayer(SpeechEngine engine)
    {
        this.engine = engine;

        speechRate = 1.0;
        pitch = 1.0;
        volume = 1.0;

        active = false;
        paused = false;
        stopped = false;
        // -1 turns off the worker's stop-position check.
        stopAt = -1;

        chunkLength = 800;
        pauseLength = 300;

        listener = null;

        handler = new Handler();
        pendingStart = null;

        audioTrack = null;
        lastHighlightStart = -1;
        lastTextEnd = -1;
        language = null;
        playbackBase = -1;
        currentDuration = -1;
        currentLength = -1;
        currentStart = -1;
        startPosition = -1;
        endPosition = -1;
    }

    abstract boolean initEngine(Context context);

    public boolean isPaused()
    {
        return paused;
    }

    /**
     * False while paused, even though the run is still in progress.
     */
    public boolean isActive()
    {
        return active && !paused;
    }

    /**
     * Ignored while a stop is in progress or when nothing runs; it still drops any deferred start.
     */
    public void pause() {
        cancelScheduledStart();

        if (stopped)
            return;

        if ( active ) {
            paused = true;
            pausePlayback();
        }
    }

    /**
     * reload becomes bounded: only then is end_position enforced, and only unbounded runs poll.
     */
    public void start( Context context, int start_position, int end_position, boolean reload )
    {
        cancelScheduledStart();

        if (stopped) {
            scheduleStart(context, start_position, end_position, reload);
            return;
        }

        if (active) {
            if (paused) {
                paused = false;
                resumePlayback();
            }
            return;
        }

        // A voice that can't be loaded ends the run. The stop is reported through the handler, as
        // the worker's end is, so a caller still opening its window hears it afterwards.
        if (updateSeparator(context) != 0) {
            handler.post(this::stopPlayback);
            return;
        }

        startPosition = start_position;
        // Stored two past the given end, so in a bounded run a pos_next up to end_position + 2
        // still passes the range check.
        endPosition = end_position + 2;
        bounded = reload;
        currentStart = start_position;
        active = true;
        paused = false;

        resumePlayback();

        // Run worker thread.
        thread = new Thread(playbackRunnable);
        thread.start();
    }

    abstract String[] getVoiceNames();

    abstract String[] getLanguageCodes();

    abstract VoiceInfo.Speaker[] getSpeakers();

    abstract int speakChunk(String text, int silence_length);

    /**
     * With audioTrack null afterwards, pollPosition() reports startPosition and
     * getCurrentCharPos() measures no elapsed time.
     */
    void release()
    {
        if ( audioTrack != null ) {
            audioTrack.release();
            audioTrack = null;
        }
        thread = null;
    }

    void setListener(TtsListener listener)
    {
        this.listener = listener;
    }

    abstract void setSpeakerIndex(int index);

    public double getSpeechRate()
    {
        return speechRate;
    }

    /**
     * Setting the same rate again does not flag a restart.
     */
    void setSpeechRate(double rate)
    {
        if ( speechRate != rate ) {
            speechRate = rate;
            settingsChanged = true;
        }
    }

    public abstract double getMinRate();

    public abstract double getMaxRate();

    void setPitch(double pitch)
    {
        this.pitch = pitch;
    }

    void setVolume(double volume)
    {
        this.volume = volume;
    }

    void setPauseLength(int length)
    {
        pauseLength = length;
    }

    /**
     * Clamped to 0..5000; for example 6000 becomes 5000 and -5 becomes 0.
     */
    void setChunkLength(int length)
    {
        chunkLength = length;
        if ( length < 0 )
        {
            chunkLength = 0;
        } else if ( length > 5000 )
        {
            chunkLength = 5000;
        }
    }

    /**
     * The worker sees the flag after the current speakChunk() returns, and finishPlayback() clears
     * it; start() calls made until then are deferred.
     */
    public void stop()
    {
        cancelScheduledStart();

        if (stopped)
            return;

        if ( active ) {
            stopped = true;
            pausePlayback();
        }
    }

    private int stopAt;

    /**
     * Before a duration estimate exists, it returns two before the chunk start, or -1 if that
     * would fall before startPosition. After that, the chunk length is scaled by elapsed time over
     * duration and capped at the whole chunk.
     */
    public int getCurrentCharPos() {
        if (currentDuration < 0)
            return (currentStart - 2 >= startPosition) ? (currentStart - 2) : -1;

        long elapsed = 0L;
        if (audioTrack != null && playbackBase != -1)
            elapsed = (audioTrack.getPlaybackHeadPosition() - playbackBase) * 1000L / 16000L + 100L;
        if (elapsed < 0)
            elapsed = 0;

        int delta = 0;
        if (currentDuration > 0) {
            // With currentLength 40 and currentDuration 2000, 600 ms gives 40*600/2000 = 12; at
            // 2000 ms or more it is the full 40. A zero duration leaves delta 0 and returns
            // currentStart.
            delta = elapsed < currentDuration ? (int) (currentLength * elapsed / currentDuration) : currentLength;
        }
        if (delta > 0)
            return MrswMeCLSupporter.getInstance().getCharPos(currentStart, delta);

        return currentStart;
    }

}
