package com.beltetia.justatask;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * On-device audio + vibration cues, synthesized in pure Java as mono
 * 16-bit PCM and played through an AudioTrack.
 */
final class Cue {

  private Cue() {}

  private static AudioTrack current;
  // The audio focus that the current cue took, given back when it is released.
  private static AudioManager focused;
  private static AudioFocusRequest focusRequest;
  private static final long LONG_SESSION_MS = 10 * 60 * 1000L;

  // Interval bell frequency per kind: D5, A4, G4, A4.
  private static final double[] TONES = {
      587.33, 440.0, 392.0, 440.0,
  };
  // Pulse length in ms: rows = strength 0..2, columns = kind 0..3.
  private static final int[][] PULSES = {
      {60, 36, 110, 36},
      {120, 60, 200, 60},
      {200, 100, 340, 100},
  };
  // Vibration amplitude per strength.
  private static final int[] AMPS = { 110, 190, 255 };
  private static final double TONE_PEAK_MAX = 0.92;

  // Length of the interval bell.
  private static final double BELL_SECONDS = 0.9;

  // Alarm burst tone frequency.
  private static final double BURST_HZ = 988.0;
  // Alarm burst pattern in ms: alternating silence / sound.
  private static final long[] BURST = { 0, 260, 120, 260, 120, 260, 420, 260, 120, 260 };
  // Alarm burst peak per strength.
  private static final double[] BURST_PEAK = { 0.55, 0.75, 0.95 };

  /**
   * @param kind tone index 0..3 (see TONES); kinds 1 and 3 get the short
   *                 pulse in adaptive mode.
   * @param adaptive softens the tone and reshapes the pulse.
   * @param sessionMs once past LONG_SESSION_MS, adaptive mode softens further.
   */
  static synchronized void play(
      Context context,
      int kind,
      int strength,
      int volume,
      boolean sound,
      boolean vibrate,
      boolean adaptive,
      long sessionMs
  ) {
    // Clamp inputs to the supported ranges.
    int strengthIndex = Math.max(0, Math.min(2, strength));
    // An out-of-range kind falls to the nearest valid tone, and its urgency follows that clamped
    // index.
    int toneIndex = Math.max(0, Math.min(TONES.length - 1, kind));
    int level = Math.max(0, Math.min(100, volume));
    boolean urgentSound = toneIndex == 1 || toneIndex == 3;
    boolean longSession = adaptive && sessionMs >= LONG_SESSION_MS;

    int pulseMs = PULSES[strengthIndex][toneIndex];
    double attenuation = 1.0;
    if (adaptive) {
      // Adaptive mode: quieter tone, and a pulse length picked by urgency
      // and session length, then scaled by strength.
      attenuation = longSession ? 0.45 : 0.7;
      pulseMs = urgentSound ? 40 : longSession ? 70 : 110;
      // Strength 0 halves the pulse but keeps at least 16 ms. Strength 2 stretches it, so an
      // urgent 40 ms pulse becomes 56 ms.
      if (strengthIndex == 0) pulseMs = Math.max(16, pulseMs / 2);
      if (strengthIndex == 2) pulseMs = (int) (pulseMs * 1.4);
    }

    // For example, volume 80 in adaptive mode before the long-session mark gives 0.7 * 0.92 * 0.8
    // ≈ 0.515 of full scale.
    double peak = attenuation * TONE_PEAK_MAX * level / 100.0;

    if (vibrate) pulse(context, pulseMs, AMPS[strengthIndex], false);
    // A zero peak (volume 0) skips the bell entirely, so any cue already playing is not stopped.
    if (sound && peak > 0) {
      bell(context, TONES[toneIndex], peak);
    }
  }

  /**
   * Rising three-tone "done" chime (C5, E5, G5), with an optional haptic.
   * Unlike the interval bell it rides no adaptive softening.
   *
   * @return the chime length plus a short tail in ms, or 0 when silent.
   */
  static synchronized long done(Context context, boolean sound, boolean vibrate, int volume) {
    if (vibrate) {
      haptic(
          context,
          new long[] { 0, 90, 80, 90, 80, 280 },
          new int[] { 0, 210, 0, 230, 0, 255 },
          false
      );
    }
    if (!sound) return 0;

    int level = Math.max(0, Math.min(100, volume));
    double peak = level * TONE_PEAK_MAX / 100.0;
    if (peak <= 0) return 0;

    double[] freqs = { 523.25, 659.25, 783.99 };
    int[] durationsMs = { 180, 180, 560 };

    // Every cue stops the previous one first, so only one track plays at a time.
    release();
    focus(context, false);
    // Two 80 ms gaps between the three tones.
    int totalMs = 160;
    for (int index = 0; index < 3; index++) totalMs += durationsMs[index];
    // The tones plus two gaps make 1080 ms, and the extra 40 ms tail gives (1080 + 40) * 22050 /
    // 1000 = 24696 samples.
    int total = (totalMs + 40) * PLAY_SAMPLE_RATE / 1000;
    short[] samples = new short[total];
    int offset = 0;
    for (int index = 0; index < 3; index++) {
      int duration = durationsMs[index];
      int n = PLAY_SAMPLE_RATE * duration / 1000;
      double seconds = duration / 1000.0;
      for (int i = 0; i < n; i++) {
        int sample = offset + i;
        if (sample >= total) break;
        double time = (double) i / PLAY_SAMPLE_RATE;
        // Short fade-in, then a fade-out over the last 80 ms of the tone.
        double envelope = Math.min(1.0, time / 0.015) * Math.min(1.0, (seconds - time) / 0.08);
        double value = Math.sin(freqs[index] * 2.0 * Math.PI * time) * envelope * peak * Short.MAX_VALUE;
        // The value is clamped to ±32767 so the cast cannot wrap, which also keeps the range
        // symmetric.
        samples[sample] = (short) Math.max(-Short.MAX_VALUE, Math.min(Short.MAX_VALUE, value));
      }
      offset += n;
      // 1764 samples = 80 ms of silence.
      if (index < 2) offset += 1764;
    }
    playBuffer(samples, PLAY_SAMPLE_RATE, false);
    // The fixed chime always returns 1200 ms, which is 120 ms past its audible end.
    return totalMs + 120L;
  }

  /**
   * Alarm: a long patterned vibration burst plus a matching tone burst.
   */
  static synchronized void alarm(Context context, int strength) {
    int strengthIndex = Math.max(0, Math.min(2, strength));
    burstVibration(context);
    burstTone(context, BURST_PEAK[strengthIndex]);
  }

  /**
   * Raw haptic pattern: amplitudes (1–255, 0 = gap) pair index-for-index
   * with timingsMs. asAlarm rides USAGE_ALARM; otherwise a plain vibration.
   */
  static void haptic(Context context, long[] timingsMs, int[] amplitudes, boolean asAlarm) {
    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    // Below API 26 amplitudes are ignored and timings alternate off/on. On 26+ both arrays must be
    // the same length, or createWaveform throws.
    if (vibrator == null || !vibrator.hasVibrator() || timingsMs.length < 2) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      VibrationEffect effect = VibrationEffect.createWaveform(timingsMs, amplitudes, -1);
      if (!asAlarm) {
        vibrator.vibrate(effect);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        vibrator.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM));
      } else {
        vibrator.vibrate(effect, new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM).build());
      }
    } else {
      vibrator.vibrate(timingsMs, -1);
    }
  }

  private static void burstVibration(Context context) {
    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator == null || !vibrator.hasVibrator()) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int[] amplitudes = new int[BURST.length];
      for (int i = 0; i < BURST.length; i++) amplitudes[i] = i % 2 == 1 ? 255 : 0;
      VibrationEffect effect = VibrationEffect.createWaveform(BURST, amplitudes, -1);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        vibrator.vibrate(
            effect,
            VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM)
        );
      } else {
        // Before API 33 the burst plays as a plain vibration, without alarm usage.
        vibrator.vibrate(effect);
      }
    } else {
      vibrator.vibrate(BURST, -1);
    }
  }

  private static void burstTone(Context context, double peak) {
    release();
    focus(context, true);
    long totalMs = 0;
    for (long duration : BURST) totalMs += duration;
    // BURST sums to 2080 ms, and with an 80 ms tail that is 47628 samples at 22050 Hz.
    int total = (int) ((PLAY_SAMPLE_RATE * (totalMs + 80L)) / 1000.0);
    short[] samples = new short[total];
    long offsetMs = 0;
    for (int i = 0; i < BURST.length; i++) {
      // Odd indices are the sounding parts, matching the 255 amplitudes in burstVibration; index 0
      // is a zero-length lead-in.
      if (i % 2 == 1) {
        int offset = (int) (PLAY_SAMPLE_RATE * offsetMs / 1000.0);
        int count = (int) (BURST[i] * PLAY_SAMPLE_RATE / 1000.0);
        for (int j = 0; j < count; j++) {
          int index = offset + j;
          if (index >= total) break;
          double t = (double) j / PLAY_SAMPLE_RATE;
          double attack = Math.min(1.0, t / 0.005);
          // Each segment fades out over its last 30 ms, so it ends near zero without a click.
          double release = Math.min(1.0, (count - j) / (double) PLAY_SAMPLE_RATE / 0.03);
          // Fundamental plus a softer third harmonic.
          double fundamental = Math.sin(2.0 * Math.PI * BURST_HZ * t);
          double thirdHarmonic = Math.sin(2.0 * Math.PI * BURST_HZ * 3.0 * t);
          // The third harmonic at 0.3 can add to the fundamental for a sum of up to 1.3, so
          // dividing by 1.3 keeps the mix within ±1 before peak scaling.
          double value = (fundamental + thirdHarmonic * 0.3) / 1.3 * (attack * release) * peak * Short.MAX_VALUE;
          samples[index] = (short) Math.max(-Short.MAX_VALUE, Math.min(Short.MAX_VALUE, value));
        }
      }
      offsetMs += BURST[i];
    }
    playBuffer(samples, PLAY_SAMPLE_RATE, true);
  }

  private static void pulse(Context context, int ms, int amplitude, boolean asAlarm) {
    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator == null || !vibrator.hasVibrator()) return;
    // createOneShot accepts only 1..255 (or the default amplitude), so a 0 would throw. Below API
    // 26 the amplitude is ignored.
    int amp = Math.max(1, Math.min(255, amplitude));
    // asAlarm rides USAGE_ALARM where the API allows it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && asAlarm) {
      vibrator.vibrate(
          VibrationEffect.createOneShot(ms, amp),
          VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM)
      );
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(VibrationEffect.createOneShot(ms, amp));
    } else {
      vibrator.vibrate(ms);
    }
  }

  /**
   * Sine "bell" strike: 20 ms attack into an exponential decay over
   * BELL_SECONDS.
   */
  private static void bell(Context context, double freq, double peak) {
    release();
    focus(context, false);

    int n = (int) (PLAY_SAMPLE_RATE * BELL_SECONDS);
    short[] samples = new short[n];
    for (int i = 0; i < n; i++) {
      double t = i / (double) PLAY_SAMPLE_RATE;
      // After the 20 ms ramp, the decay leaves about 10% (e^-2.34) at the end of the 0.9 s,
      // 19845-sample bell.
      double envelope = Math.min(1.0, t / 0.02) * Math.exp(-2.6 * t);
      double value = Math.sin(2.0 * Math.PI * freq * t) * envelope * peak * Short.MAX_VALUE;
      samples[i] = (short) Math.max(-Short.MAX_VALUE, Math.min(Short.MAX_VALUE, value));
    }

    playBuffer(samples, PLAY_SAMPLE_RATE, false);
  }

  // Sample rate of every synthesized cue.
  private static final int PLAY_SAMPLE_RATE = 22050;

  private static void playBuffer(short[] samples, int sampleRate, boolean asAlarm) {
    int minBuf = AudioTrack.getMinBufferSize(
        sampleRate,
        AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT
    );
    // Alarm cues play on the alarm stream as sonification; the rest as media.
    AudioTrack track = new AudioTrack.Builder()
        .setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(asAlarm ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_MEDIA)
            .setContentType(asAlarm ? AudioAttributes.CONTENT_TYPE_SONIFICATION
                : AudioAttributes.CONTENT_TYPE_MUSIC)
            .build())
        .setAudioFormat(new AudioFormat.Builder()
            .setSampleRate(sampleRate)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build())
        .setBufferSizeInBytes(Math.max(samples.length * 2, minBuf))
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build();

    if (track.getState() != AudioTrack.STATE_INITIALIZED) {
      track.release();
      return;
    }
    // Only a track that initialized becomes current, so release() never touches one already freed
    // above.
    current = track;
    track.play();
    track.write(samples, 0, samples.length);
    // Once the last sample has played, the cue frees its track and gives its focus back.
    track.setNotificationMarkerPosition(samples.length);
    track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
      @Override
      public void onMarkerReached(AudioTrack played) {
        synchronized (Cue.class) {
          if (played == current) release();
        }
      }

      @Override
      public void onPeriodicNotification(AudioTrack played) {}
    });
  }

  private static void focus(Context context, boolean asAlarm) {
    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (audio == null) return;
    focused = audio;
    int usage = asAlarm ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_MEDIA;
    // Alarms take exclusive transient focus, while other cues let current audio duck underneath.
    int duration = asAlarm
        ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest = new AudioFocusRequest.Builder(duration)
          .setAudioAttributes(new AudioAttributes.Builder()
              .setUsage(usage)
              .setContentType(asAlarm
                  ? AudioAttributes.CONTENT_TYPE_SONIFICATION
                  : AudioAttributes.CONTENT_TYPE_MUSIC)
              .build())
          .build();
      audio.requestAudioFocus(focusRequest);
    } else {
      // Focus before API 26 always targets the music stream, even for alarms.
      audio.requestAudioFocus(null, AudioManager.STREAM_MUSIC, duration);
    }
  }

  /** Stop and free any in-flight cue. */
  static synchronized void release() {
    // Focus goes back first, even when no track initialized. Current is cleared before teardown, so
    // a repeat call returns at once. If pause or flush throws, the track is still released.
    if (focused != null && focusRequest != null) focused.abandonAudioFocusRequest(focusRequest);
    else if (focused != null) focused.abandonAudioFocus(null);
    focused = null;
    AudioTrack dying = current;
    current = null;
    if (dying == null) return;
    try {
      dying.pause();
      dying.flush();
      dying.release();
    } catch (IllegalStateException e) {
      dying.release();
    }
  }
}
