// Stand-in for the phone's camera device under CameraX (the camera2 device layer and its HAL do
// not exist on the JVM): CameraX finds it as its default configuration through the manifest, as
// it finds camera-camera2 on a phone, and runs its own use cases on it. It is one back camera
// whose image analysis stream shows the picture last handed in (`device camera picture
// {"path": "<png or jpg>"}`, or showPicture), scaled to fit a 1280x720 YUV frame, ten frames a
// second while a use case reads it; previews get no frames.
package camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.DynamicRange;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImageReaderProxyProvider;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.TorchState;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.CameraConfig;
import androidx.camera.core.impl.CameraConfigs;
import androidx.camera.core.impl.CameraControlInternal;
import androidx.camera.core.impl.CameraDeviceSurfaceManager;
import androidx.camera.core.impl.CameraFactory;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.EncoderProfilesProvider;
import androidx.camera.core.impl.ImageAnalysisConfig;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.impl.LiveDataObservable;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.Observable;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.Quirks;
import androidx.camera.core.impl.StreamSpec;
import androidx.camera.core.impl.SurfaceConfig;
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.Timebase;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.core.concurrent.CameraCoordinator;
import androidx.lifecycle.MutableLiveData;
import com.google.common.util.concurrent.ListenableFuture;
import devices.DeviceInput;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public final class CameraStandIn implements CameraXConfig.Provider {
    static final Size FRAME = new Size(1280, 720);
    /** As on phones: the sensor is turned 90 degrees from the upright phone. */
    static final int SENSOR_ROTATION = 90;
    private static volatile Bitmap picture;
    private static final List<Reader> READERS = new CopyOnWriteArrayList<>();
    private static final MutableLiveData<Integer> TORCH = new MutableLiveData<>(TorchState.OFF);
    private static final ScheduledExecutorService SENSOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camera-stand-in");
        t.setDaemon(true);
        return t;
    });

    static {
        DeviceInput.register("camera", (event, json) -> {
            if (!"picture".equals(event)) throw new IllegalArgumentException("camera events: picture");
            String path = new JSONObject(json).getString("path");
            byte[] bytes = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path));
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) throw new IllegalArgumentException("no picture at " + path);
            showPicture(bitmap);
        });
        SENSOR.scheduleWithFixedDelay(CameraStandIn::capture, 100, 100, TimeUnit.MILLISECONDS);
    }

    /** What the camera looks at from now on. */
    public static void showPicture(Bitmap bitmap) {
        picture = bitmap;
    }

    /** Whether the torch is on. */
    public static boolean isTorchOn() {
        Integer state = TORCH.getValue();
        return state != null && state == TorchState.ON;
    }

    @Override
    public CameraXConfig getCameraXConfig() {
        Camera camera = new Camera();
        return new CameraXConfig.Builder()
                .setCameraFactoryProvider((context, threadConfig, limiter, timeout, config, calculator) ->
                        answering(CameraFactory.class, (m, a) -> {
                            switch (m.getName()) {
                                case "getCamera": return camera;
                                case "getAvailableCameraIds": return Collections.singleton("0");
                                case "getCameraCoordinator": return answering(CameraCoordinator.class, (m2, a2) -> NONE);
                                case "getCameraPresenceSource": return new LiveDataObservable<>();
                                default: return NONE;
                            }
                        }))
                .setDeviceSurfaceManagerProvider((context, manager, ids) ->
                        answering(CameraDeviceSurfaceManager.class, (m, a) -> {
                            // Every use case gets a 1280x720 spec at 10 fps, whatever size or
                            // format it asked for, and any surface config comes back as YUV at
                            // preview size, whereas the camera2 surface manager picks sizes from
                            // the combinations the device supports.
                            if (m.getName().equals("transformSurfaceConfig")) {
                                return SurfaceConfig.create(SurfaceConfig.ConfigType.YUV, SurfaceConfig.ConfigSize.PREVIEW);
                            }
                            if (!m.getName().equals("getSuggestedStreamSpecs")) return NONE;
                            Map<UseCaseConfig<?>, StreamSpec> specs = new HashMap<>();
                            for (Object useCaseConfig : ((Map<?, ?>) a[3]).keySet()) {
                                specs.put((UseCaseConfig<?>) useCaseConfig, StreamSpec.builder(FRAME)
                                        .setExpectedFrameRateRange(new Range<>(10, 10)).build());
                            }
                            return new SurfaceStreamSpecQueryResult(specs, new HashMap<>(), 10);
                        }))
                .setUseCaseConfigFactoryProvider(context -> (captureType, captureMode) -> {
                    MutableOptionsBundle options = MutableOptionsBundle.create();
                    options.insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, (size, config, builder) -> { });
                    options.insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, (config, builder) -> { });
                    options.insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER,
                            (ImageReaderProxyProvider) (width, height, format, maxImages, usage) -> new Reader(width, height, maxImages));
                    return OptionsBundle.from(options);
                })
                .build();
    }

    /** The one back camera; its device opens at once and keeps no session. */
    static final class Camera implements CameraInternal {
        private final LiveDataObservable<State> state = new LiveDataObservable<>();
        private final CameraInfoInternal info = answering(CameraInfoInternal.class, (m, a) -> {
            switch (m.getName()) {
                case "getCameraId": return "0";
                case "getLensFacing": return CameraSelector.LENS_FACING_BACK;
                case "getSensorRotationDegrees": // to the display's rotation, if one is given
                    return (SENSOR_ROTATION - (a == null ? 0 : (Integer) a[0] * 90) + 360) % 360;
                case "hasFlashUnit": return true;
                case "getTorchState": return TORCH;
                case "getZoomState": case "getCameraState": return new MutableLiveData<>();
                case "getImplementationType": return "stand-in";
                case "getCameraSelector": return CameraSelector.DEFAULT_BACK_CAMERA;
                case "getSupportedResolutions": return Collections.singletonList(FRAME);
                case "getSupportedOutputFormats": return Collections.singleton(ImageFormat.YUV_420_888);
                case "getSupportedDynamicRanges": return Collections.singleton(DynamicRange.SDR);
                case "getCameraQuirks": return new Quirks(Collections.emptyList());
                case "getEncoderProfilesProvider": return EncoderProfilesProvider.EMPTY;
                case "getTimebase": return Timebase.UPTIME;
                case "getSensorRect": return new Rect(0, 0, FRAME.getWidth(), FRAME.getHeight());
                default: return NONE;
            }
        });
        private final CameraControlInternal control = answering(CameraControlInternal.class, (m, a) -> {
            // The torch state flips at once and the future succeeds even while the camera is
            // closed, whereas CameraX's camera2 control fails it while the camera is inactive and
            // completes it only once the request is applied.
            if (m.getName().equals("enableTorch")) {
                TORCH.postValue((Boolean) a[0] ? TorchState.ON : TorchState.OFF);
                return Futures.immediateFuture(null);
            }
            // Every other call that returns a future completes at once with null, even calls such
            // as focus and metering, for which the camera2 control completes with a result only
            // after the camera has acted.
            return m.getReturnType() == ListenableFuture.class ? Futures.immediateFuture(null)
                    : m.invoke(CameraControlInternal.DEFAULT_EMPTY_INSTANCE, a);
        });

        @Override public void open() { state.postValue(State.OPEN); }
        @Override public void close() { state.postValue(State.CLOSED); }
        @Override public ListenableFuture<Void> release() { state.postValue(State.RELEASED); return Futures.immediateFuture(null); }
        @Override public Observable<State> getCameraState() { return state; }
        @Override public void attachUseCases(Collection<UseCase> useCases) { }
        @Override public void detachUseCases(Collection<UseCase> useCases) { }
        @Override public CameraControlInternal getCameraControlInternal() { return control; }
        @Override public CameraInfoInternal getCameraInfoInternal() { return info; }
        @Override public CameraConfig getExtendedConfig() { return CameraConfigs.defaultConfig(); }
        @Override public void onUseCaseActive(UseCase useCase) { }
        @Override public void onUseCaseInactive(UseCase useCase) { }
        @Override public void onUseCaseUpdated(UseCase useCase) { }
        @Override public void onUseCaseReset(UseCase useCase) { }
    }

    /** Image analysis's reader: the camera writes each frame into every open one. */
    static final class Reader implements ImageReaderProxy {
        private final int width, height, maxImages;
        /**
         * Nothing ever draws into this surface, because frames reach the reader only through
         * deliver, called from capture, whereas android.media.ImageReader receives its images
         * through its surface.
         */
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private OnImageAvailableListener listener;
        private Executor executor;
        private Frame latest;
        private int open;

        Reader(int width, int height, int maxImages) {
            this.width = width;
            this.height = height;
            this.maxImages = maxImages;
            READERS.add(this);
        }

        synchronized void deliver(Frame frame) {
            // Once maxImages frames are open, new frames are dropped and the listener is not
            // called, whereas android.media.ImageReader throws IllegalStateException when an
            // acquire would go past maxImages.
            if (listener == null || open >= maxImages) return;
            latest = frame;
            OnImageAvailableListener l = listener;
            executor.execute(() -> l.onImageAvailable(this));
        }

        @Override public synchronized ImageProxy acquireLatestImage() {
            Frame frame = latest;
            latest = null;
            if (frame != null) {
                open++;
                frame.onClose = () -> { synchronized (this) { open--; } };
            }
            return frame;
        }
        /**
         * Only the newest undelivered frame is held, so this returns the same frame as
         * acquireLatestImage, whereas android.media.ImageReader's acquireNextImage returns the
         * oldest queued image.
         */
        @Override public ImageProxy acquireNextImage() { return acquireLatestImage(); }
        @Override public void close() { READERS.remove(this); clearOnImageAvailableListener(); }
        @Override public int getHeight() { return height; }
        @Override public int getWidth() { return width; }
        @Override public int getImageFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getMaxImages() { return maxImages; }
        @Override public Surface getSurface() { return surface; }
        @Override public synchronized void setOnImageAvailableListener(OnImageAvailableListener l, Executor e) { listener = l; executor = e; }
        @Override public synchronized void clearOnImageAvailableListener() { listener = null; }
    }

    private static void capture() {
        Bitmap shown = picture;
        if (shown == null || READERS.isEmpty()) return;
        for (Reader reader : READERS) reader.deliver(Frame.of(shown, reader.width, reader.height));
    }

    /** One YUV_420_888 frame (I420 planes) of the picture, as the turned sensor sees it when it
     * is held upright in front of the phone: scaled to fit on grey. */
    static final class Frame implements ImageProxy {
        private final int width, height;
        private final ByteBuffer[] buffers;
        private final long timestamp = System.nanoTime();
        private Rect crop;
        Runnable onClose;

        private Frame(int width, int height, ByteBuffer[] buffers) {
            this.width = width;
            this.height = height;
            this.buffers = buffers;
            this.crop = new Rect(0, 0, width, height);
        }

        static Frame of(Bitmap picture, int width, int height) {
            int pw = picture.getWidth(), ph = picture.getHeight();
            int[] pixels = new int[pw * ph];
            picture.getPixels(pixels, 0, pw, 0, 0, pw, ph);
            // the upright image is height x width; sensor pixel (col, row) is its (height - 1 - row, col)
            float scale = Math.min((float) height / pw, (float) width / ph);
            int left = (int) ((height - pw * scale) / 2), top = (int) ((width - ph * scale) / 2);
            byte[] y = new byte[width * height], u = new byte[width * height / 4], v = new byte[width * height / 4];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int ux = height - 1 - row - left, uy = col - top;
                    int px = (int) (ux / scale), py = (int) (uy / scale);
                    int argb = ux >= 0 && uy >= 0 && px < pw && py < ph ? pixels[py * pw + px] : 0xFF808080;
                    int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
                    y[row * width + col] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                    if (row % 2 == 0 && col % 2 == 0) {
                        int at = row / 2 * (width / 2) + col / 2;
                        u[at] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                        v[at] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    }
                }
            }
            return new Frame(width, height, new ByteBuffer[]{ByteBuffer.wrap(y), ByteBuffer.wrap(u), ByteBuffer.wrap(v)});
        }

        private int rowStride(int i) {
            return i == 0 ? width : width / 2;
        }

        @Override public void close() { if (onClose != null) onClose.run(); onClose = null; }
        @Override public Rect getCropRect() { return crop; }
        @Override public void setCropRect(Rect rect) { crop = rect; }
        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getHeight() { return height; }
        @Override public int getWidth() { return width; }
        @Override public ImageInfo getImageInfo() { return ImmutableImageInfo.create(TagBundle.emptyBundle(), timestamp, SENSOR_ROTATION, new Matrix(), 0); }

        @Override public PlaneProxy[] getPlanes() {
            PlaneProxy[] planes = new PlaneProxy[3];
            for (int i = 0; i < 3; i++) {
                final int plane = i;
                planes[i] = new PlaneProxy() {
                    @Override public int getRowStride() { return rowStride(plane); }
                    @Override public int getPixelStride() { return 1; }
                    @Override public ByteBuffer getBuffer() { return buffers[plane]; }
                };
            }
            return planes;
        }

        /** The frame as an android.media.Image, on the same buffers. */
        @Override public Image getImage() {
            return new Image() {
                @Override public int getFormat() { return ImageFormat.YUV_420_888; }
                @Override public int getWidth() { return width; }
                @Override public int getHeight() { return height; }
                @Override public long getTimestamp() { return timestamp; }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                // Closing this Image frees nothing and leaves the reader's open count unchanged,
                // since only Frame.close runs onClose, whereas closing a real Image releases it.
                @Override public void close() { }
                @Override public Plane[] getPlanes() {
                    Plane[] planes = new Plane[3];
                    for (int i = 0; i < 3; i++) {
                        final int plane = i;
                        planes[i] = new Plane() {
                            @Override public int getRowStride() { return rowStride(plane); }
                            @Override public int getPixelStride() { return 1; }
                            @Override public ByteBuffer getBuffer() { return buffers[plane]; }
                        };
                    }
                    return planes;
                }
            };
        }
    }

    private static final Object NONE = new Object();

    private interface Answer {
        Object answer(Method method, Object[] args) throws Throwable;
    }

    /** An implementation of a CameraX interface from its answers; default methods run as written,
     * the rest give a zero value, an empty collection or null. */
    @SuppressWarnings("unchecked")
    static <T> T answering(Class<T> type, Answer answer) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode")
                        ? System.identityHashCode(proxy) : type.getSimpleName() + " stand-in";
            }
            Object result = answer.answer(method, args);
            if (result != NONE) return result;
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == float.class) return 0f;
            if (List.class.isAssignableFrom(r)) return Collections.emptyList();
            if (Set.class.isAssignableFrom(r)) return Collections.emptySet();
            return null;
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
