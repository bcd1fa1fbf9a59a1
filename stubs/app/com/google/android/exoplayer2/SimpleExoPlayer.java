// Stand-in for ExoPlayer 2's SimpleExoPlayer: a player that hands the media to
// android.media.MediaPlayer and reports its progress through ExoPlayer's listener interfaces.
package com.google.android.exoplayer2;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each prepare() opens the source in a new MediaPlayer (so a new audio session), prepared
 * asynchronously; every callback comes on the looper of the thread that called prepare().
 * Renderer 0 is the picture and renderer 1 the sound: a disabled renderer 0 takes the surface away
 * from MediaPlayer, a disabled renderer 1 mutes it.
 */
public class SimpleExoPlayer implements Player {
    private static final int VIDEO_RENDERER = 0;
    private static final int AUDIO_RENDERER = 1;

    private final Context context;
    private final DefaultTrackSelector trackSelector;
    /**
     * Only onPlayerStateChanged, onPlayerError and onSeekProcessed are ever called here. ExoPlayer
     * also reports timeline, track, loading and discontinuity changes.
     */
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    /**
     * Only onAudioSessionId reaches this listener here. ExoPlayer's audio renderer also reports
     * enabling, decoder setup, format changes and disabling.
     */
    private AudioRendererEventListener audioDebugListener;

    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1f;
    /** A seek not yet carried out by MediaPlayer, in ms, or C.TIME_UNSET. */
    private long pendingSeekMs = C.TIME_UNSET;
    /** Playback is to go on once the seek made after the end is done. */
    private boolean startAfterSeek;
    private int reportedWidth = -1;
    private int reportedHeight = -1;

    private TextureView textureView;
    private Surface surface;
    private final TextureView.SurfaceTextureListener surfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    setSurface(new Surface(texture));
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    setSurface(null);
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                }
            };

    SimpleExoPlayer(Context context, DefaultTrackSelector trackSelector) {
        Context application = context.getApplicationContext();
        this.context = application != null ? application : context;
        this.trackSelector = trackSelector;
        trackSelector.setRendererChangeListener(this::applyRenderers);
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    public void setAudioDebugListener(AudioRendererEventListener listener) {
        audioDebugListener = listener;
    }

    /** Stops what was playing and opens the source; playback starts once ready if playWhenReady. */
    public void prepare(MediaSource mediaSource) {
        releaseMediaPlayer();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        reportedWidth = -1;
        reportedHeight = -1;
        player.setOnPreparedListener(this::onPrepared);
        player.setOnCompletionListener(mp -> {
            if (mp == mediaPlayer) {
                setState(STATE_ENDED);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (mp == mediaPlayer) {
                fail(new ExoPlaybackException("MediaPlayer error " + what + ", " + extra, null));
            }
            return true;
        });
        player.setOnSeekCompleteListener(mp -> {
            if (mp == mediaPlayer) {
                pendingSeekMs = C.TIME_UNSET;
                if (startAfterSeek) {
                    startAfterSeek = false;
                    if (playWhenReady && state == STATE_READY) {
                        mp.start();
                    }
                }
                for (Player.EventListener listener : listeners) {
                    listener.onSeekProcessed();
                }
            }
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (mp == mediaPlayer) {
                reportVideoSize(width, height);
            }
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (mp == mediaPlayer && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                for (VideoListener listener : videoListeners) {
                    listener.onRenderedFirstFrame();
                }
            }
            return false;
        });
        try {
            player.setDataSource(context, mediaSource.getUri());
            applyRenderers();
            setState(STATE_BUFFERING);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(new ExoPlaybackException("Cannot open " + mediaSource.getUri(), e));
        }
    }

    private void onPrepared(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        prepared = true;
        if (pendingSeekMs != C.TIME_UNSET) {
            player.seekTo(toMediaPlayerTime(pendingSeekMs));
        }
        if (playWhenReady) {
            player.start();
        }
        state = STATE_READY;
        if (audioDebugListener != null) {
            audioDebugListener.onAudioSessionId(player.getAudioSessionId());
        }
        reportVideoSize(player.getVideoWidth(), player.getVideoHeight());
        notifyState();
    }

    private void reportVideoSize(int width, int height) {
        if (width == reportedWidth && height == reportedHeight) {
            return;
        }
        reportedWidth = width;
        reportedHeight = height;
        for (VideoListener listener : videoListeners) {
            // Rotation is always 0 and the pixel ratio always 1 here; ExoPlayer passes the
            // stream's own values.
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }

    /** The player drops the failed MediaPlayer and goes idle until the next prepare(). */
    private void fail(ExoPlaybackException error) {
        releaseMediaPlayer();
        setState(STATE_IDLE);
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Plays or pauses a ready player; a player still opening starts once ready. */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && state == STATE_READY && !startAfterSeek) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        notifyState();
    }

    /** Also works after the end: the player is ready again at the new position. */
    public void seekTo(long positionMs) {
        pendingSeekMs = Math.max(0, positionMs);
        if (!prepared) {
            return;
        }
        boolean ended = state == STATE_ENDED;
        if (ended) {
            // Out of the completed state first, so that playback goes on from the new position
            // instead of from 0; it goes on once the seek is done.
            mediaPlayer.pause();
            startAfterSeek = true;
        }
        mediaPlayer.seekTo(toMediaPlayerTime(pendingSeekMs));
        if (ended) {
            setState(STATE_READY);
        }
    }

    /** In ms; 0 before the media is prepared, the target while a seek is carried out. */
    public long getCurrentPosition() {
        if (!prepared) {
            return 0;
        }
        if (pendingSeekMs != C.TIME_UNSET) {
            return pendingSeekMs;
        }
        return mediaPlayer.getCurrentPosition();
    }

    /** In ms; C.TIME_UNSET before the media is prepared or when it has no known length. */
    public long getDuration() {
        if (!prepared) {
            return C.TIME_UNSET;
        }
        int duration = mediaPlayer.getDuration();
        return duration < 0 ? C.TIME_UNSET : duration;
    }

    public float getVolume() {
        return volume;
    }

    /** 0 is silent, 1 full; the value is kept as given and applied clamped to 0..1. */
    public void setVolume(float volume) {
        this.volume = volume;
        applyRenderers();
    }

    /** The current MediaPlayer's audio session, or 0 while there is none. */
    public int getAudioSessionId() {
        return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
    }

    public int getRendererCount() {
        // Fixed at 2 here. ExoPlayer's count comes from the renderers it builds, which include
        // text and metadata ones.
        return 2;
    }

    public int getRendererType(int index) {
        switch (index) {
            case VIDEO_RENDERER:
                return C.TRACK_TYPE_VIDEO;
            case AUDIO_RENDERER:
                return C.TRACK_TYPE_AUDIO;
            default:
                throw new IndexOutOfBoundsException("No renderer " + index);
        }
    }

    /** Shows the picture on view (used by PlayerView); null shows it nowhere. */
    public void setVideoTextureView(TextureView view) {
        if (view == textureView) {
            return;
        }
        if (textureView != null) {
            clearVideoTextureView(textureView);
        }
        textureView = view;
        if (view != null) {
            view.setSurfaceTextureListener(surfaceTextureListener);
            if (view.isAvailable()) {
                setSurface(new Surface(view.getSurfaceTexture()));
            }
        }
    }

    /** Stops showing the picture on view, if it is the one in use. */
    public void clearVideoTextureView(TextureView view) {
        if (view == null || view != textureView) {
            return;
        }
        view.setSurfaceTextureListener(null);
        textureView = null;
        setSurface(null);
    }

    /** Frees the MediaPlayer; the player is idle afterwards and may be prepared again. */
    public void release() {
        // A released ExoPlayer must not be used again; this one may be prepared again.
        releaseMediaPlayer();
        state = STATE_IDLE;
        if (textureView != null) {
            clearVideoTextureView(textureView);
        }
        trackSelector.setRendererChangeListener(null);
    }

    private void setSurface(Surface newSurface) {
        Surface old = surface;
        surface = newSurface;
        applyRenderers();
        if (old != null) {
            old.release();
        }
    }

    /** Gives MediaPlayer the surface and the volume that the enabled renderers call for. */
    private void applyRenderers() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setSurface(trackSelector.getRendererDisabled(VIDEO_RENDERER) ? null : surface);
        float level = trackSelector.getRendererDisabled(AUDIO_RENDERER)
                ? 0f : Math.max(0f, Math.min(1f, volume));
        mediaPlayer.setVolume(level, level);
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        pendingSeekMs = C.TIME_UNSET;
        startAfterSeek = false;
    }

    private void setState(int newState) {
        state = newState;
        notifyState();
    }

    private void notifyState() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private static int toMediaPlayerTime(long ms) {
        return (int) Math.min(ms, Integer.MAX_VALUE);
    }
}
