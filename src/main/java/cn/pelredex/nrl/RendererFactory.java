/*
 * Builds the player's renderers on each createRenderers call and returns them in a fixed order:
 * video, audio, metadata, text, motion and image. Video and audio share the component factory
 * created once in the constructor. The audio sink, its builder and its wrapper are made new on
 * every call. The metadata and text renderers use the looper of the event handler that is passed
 * in.
 */
package cn.pelredex.nrl;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import media.MediaRenderer;

/**
 * 提供 {@link MediaRenderer} 渲染器集合的单个门面。
 */
public final class RendererFactory implements media.RenderersFactory {
    public final Context context;
    public final playback.ComponentFactory cache;

    public RendererFactory(Context context) {
        this.context = context;
        this.cache = new playback.ComponentFactory(context);
    }

    public final MediaRenderer[] createRenderers(
            Handler eventHandler,
            media.PlayerEventRelay videoListener,
            media.PlayerEventRelay audioListener,
            media.PlayerEventRelay metadataListener,
            media.PlayerEventRelay textListener) {
        ArrayList<MediaRenderer> renderers = new ArrayList<>();

        // One codec selector serves both the video and the audio renderer.
        selection.CodecSelector codecSelector = selection.CodecSelector.DEFAULT;

        renderers.add(new video.VideoCodecRenderer(
                context, cache, codecSelector, 5000L,
                eventHandler, videoListener));

        // 配置并构建音频输出
        sink.SinkBuilder builder = new sink.SinkBuilder(0);
        builder.context = context;
        builder.capabilities = audio.OutputCapabilities.DEFAULT;
        builder.bufferSizePolicy = audio.BufferSizePolicy.DEFAULT;
        builder.floatOutput = false;
        builder.trackPlaybackParams = false;
        // Requires the builder to be unbuilt, then marks it built before the remaining defaults
        // are filled in.
        check.Checks.checkState(!builder.built);
        builder.built = true;
        // Fills in whatever is still unset: a processor chain with zero processors, and offload
        // support tied to this context.
        if (builder.processorChain == null) {
            builder.processorChain = new processing.ProcessorChain(new effects.SampleProcessor[0]);
        }
        if (builder.offloadSupport == null) {
            builder.offloadSupport = new offload.OffloadSupport(context);
        }
        audio.AudioOutputSink audioSink = new audio.AudioOutputSink(builder);
        // The audio renderer receives this wrapped sink, not the raw AudioOutputSink.
        wrapper.SinkWrapper sinkWrapper = new wrapper.SinkWrapper(audioSink);

        renderers.add(new audio.AudioCodecRenderer(
                context, cache, codecSelector,
                eventHandler, audioListener, sinkWrapper));
        renderers.add(new playback.MetadataTrackRenderer(metadataListener, eventHandler.getLooper()));
        renderers.add(new text.TextTrackRenderer(textListener, eventHandler.getLooper()));
        renderers.add(new motion.MotionRenderer());
        renderers.add(new image.ImageTrackRenderer(image.ImageFactories.DEFAULT));

        return renderers.toArray(new MediaRenderer[0]);
    }
}
