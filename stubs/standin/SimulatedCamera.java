/*
 * Acts as the iris camera's side of the bulk protocol. bulkOut collects the host's bytes and cuts
 * them into 88-byte command blocks, or into the payload size that the previous command asked for.
 * command answers each block with an 88-byte status block, sometimes followed by data, and queues
 * them on toHost; bulkIn hands that queue out in pieces of any size. captureStatus reaches
 * complete (3) only through advance, which runs on each status poll and each stream request.
 * Templates, gallery, roles and certificates are kept in memory for as long as the object lives.
 */
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the USB iris camera, a device that is not rebuilt here. It is attached to
 * Robolectric's UsbManager and answers the SDK's firmware protocol (bulk command, status and data
 * blocks, and the vendor control requests) through ShadowCameraConnection. Every answer is
 * computed from its input images (one grayscale frame per eye) and its own state.
 */
public class SimulatedCamera {
    public static final int VENDOR_ID = 0x1F63;
    public static final int MONO_PID = 0xF001;
    public static final int BINO_PID = 0xF005;
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    private static final int STATUS_SIGNATURE = 0x9B472E01;
    private static final int MAX_SLOTS = 1000;
    private static final int CODE_BYTES = 64;
    private static final int CODE_ANGLES = 64;
    private static final float DISTANCE_SCALE = 4.0f;
    private static final int QUALIFYING_SCORE = 30;
    private static final int QUALIFYING_AREA = 30;

    private static final int OK = 0;
    private static final int DEV_FUNCTION_DISABLED = 0x1009;
    private static final int DEV_LOCKED = 0x100A;
    private static final int DEV_PROC_NOT_FOUND = 0x1007;
    private static final int SEC_FAILED = 0x2001;
    private static final int SEC_PRIVILEGE_RESTRICTED = 0x2010;
    private static final int SE_NOT_INIT = 0x3001;
    private static final int SE_STARTSTOP_CAPTURE_FAILED = 0x3003;
    private static final int SE_NO_FRAME_AVAILABLE = 0x3005;
    private static final int SE_NO_QUALIFIED_FRAME = 0x3006;
    private static final int SE_RIGHT_FRAME_UNQUALIFIED = 0x3007;
    private static final int SE_LEFT_FRAME_UNQUALIFIED = 0x3008;
    private static final int GAL_EMPTY = 0x4003;
    private static final int GAL_ID_NOT_EXIST = 0x4005;
    private static final int GAL_ENROLL_DUPLICATED = 0x4009;
    private static final int TPL_CORRUPTED = 0x5002;

    private static final Map<String, SimulatedCamera> attached = new HashMap<>();
    private static int deviceCount = 0;

    /** Settings that a run or a test may change before the SDK opens the camera. */
    public String serial = "D00002ABC1234567";
    public int deviceVersion = 0x30017;
    public int realVersion = 0x40000;
    public int kernelVersion = 3;
    public int kernelRevision = 1;
    public int deviceFeatures = 0;
    /** Time between two stream frames. */
    public int frameMillis = 30;

    public final UsbDevice device;
    private final boolean bino;
    private byte[][] eyes;

    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> toHost = new ArrayDeque<>();
    private int headPosition = 0;
    private int awaitedInput = -1;
    private Consumer<byte[]> inputHandler = null;
    private int code;

    private final byte[] config = new byte[46];
    private boolean inited = false;
    private int captureStatus = 0;
    private int captureParam;
    private int eyeSelection;
    private boolean operated;
    private int frames;
    private final byte[][] best = new byte[2][];
    private final int[] totalScore = new int[2];
    private final int[] usableArea = new int[2];

    private final Map<String, byte[]> gallery = new LinkedHashMap<>();
    private Map<String, byte[]> committedGallery = new LinkedHashMap<>();
    private final Map<String, byte[]> admins = new LinkedHashMap<>();
    private final Map<String, Integer> roles = new HashMap<>();
    private int loggedRole = -1;
    private boolean locked = false;
    private boolean asleep = false;
    private byte[] cameraCertificate;
    private int certificateGeneration = 0;
    private byte[] customerCertificate = null;
    private byte[] nonvolatileInfo = new byte[0];
    private byte[] savedData = new byte[0];
    public final Map<Integer, String> leds = new HashMap<>();

    private SimulatedCamera(int productId, byte[][] eyes) {
        this.bino = productId == BINO_PID;
        this.eyes = eyes;
        deviceCount++;
        String path = String.format("/dev/bus/usb/001/%03d", deviceCount);
        UsbInterface usbInterface = new UsbInterface(0, 0, "camera", 0xFF, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "camera", 0x80, 250);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        device = new UsbDevice.Builder(path, VENDOR_ID, productId, 0, 0, 0, "stand-in", "iris camera", "1.0",
                new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        ByteBuffer c = le(config);
        c.put(0, (byte) 0).put(1, (byte) 0).putFloat(2, 0.95f).putFloat(6, 1.0f);
        c.put(12, (byte) 1).put(13, (byte) 1).put(14, (byte) 2).put(15, (byte) 90).putInt(16, 115200);
        c.putFloat(22, 0.5f).putFloat(26, 0.5f).put(31, (byte) 1);
        cameraCertificate = newCameraCertificate();
    }

    /**
     * Builds a camera fed with one frame per eye (one: single-eye camera; two: two-eye camera,
     * right eye first). It is plugged in only when attach is called, so its settings can be
     * changed first.
     */
    public static SimulatedCamera create(byte[]... eyes) {
        return new SimulatedCamera(eyes.length > 1 ? BINO_PID : MONO_PID, eyes);
    }

    /** Puts other eyes in front of the camera, one frame per eye as at creation. */
    public synchronized void show(byte[]... eyes) {
        this.eyes = eyes;
    }

    /** Plugs the camera into Robolectric's UsbManager with permission granted. */
    public SimulatedCamera attach() {
        synchronized (attached) {
            attached.put(device.getDeviceName(), this);
        }
        Shadows.shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        return this;
    }

    public void detach() {
        Shadows.shadowOf(usbManager()).removeUsbDevice(device);
        synchronized (attached) {
            attached.remove(device.getDeviceName());
        }
    }

    static SimulatedCamera at(UsbDevice device) {
        synchronized (attached) {
            return attached.get(device.getDeviceName());
        }
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Reads an image file as an eye frame: grayscale, fitted to WIDTH x HEIGHT. */
    public static byte[] loadEye(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null)
            throw new IOException("not an image: " + file);
        BufferedImage gray = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = gray.createGraphics();
        g.drawImage(image, 0, 0, WIDTH, HEIGHT, null);
        g.dispose();
        byte[] frame = new byte[WIDTH * HEIGHT];
        gray.getRaster().getDataElements(0, 0, WIDTH, HEIGHT, frame);
        return frame;
    }

    // ---------------------------------------------------------------- USB transfers

    synchronized int bulkOut(byte[] buffer, int offset, int length) {
        fromHost.write(buffer, offset, length);
        while (true) {
            byte[] pending = fromHost.toByteArray();
            int needed = awaitedInput >= 0 ? awaitedInput : 88;
            if (pending.length < needed)
                break;
            fromHost.reset();
            fromHost.write(pending, needed, pending.length - needed);
            byte[] block = Arrays.copyOf(pending, needed);
            if (awaitedInput >= 0) {
                awaitedInput = -1;
                inputHandler.accept(block);
            } else {
                command(block);
            }
        }
        return length;
    }

    synchronized int bulkIn(byte[] buffer, int offset, int length) {
        byte[] head = toHost.peek();
        if (head == null)
            return -1;
        int n = Math.min(length, head.length - headPosition);
        System.arraycopy(head, headPosition, buffer, offset, n);
        headPosition += n;
        if (headPosition == head.length) {
            toHost.poll();
            headPosition = 0;
        }
        return n;
    }

    synchronized int control(int requestType, int request, byte[] buffer, int length) {
        if (requestType == 0xC1 && length >= 4 && buffer != null) {
            if (request == 0x02)
                return put4(buffer, deviceVersion);
            if (request == 0xE1)
                return put4(buffer, realVersion);
            if (request == 0xE0) {
                asleep = false;
                return put4(buffer, 0);
            }
        }
        if (requestType == 0x41 && request == 0x01) {
            softReset();
            return 0;
        }
        if (requestType == 0x02 && request == 0x01)
            return 0;
        return -1;
    }

    private static int put4(byte[] buffer, int value) {
        le(buffer).putInt(0, value);
        return 4;
    }

    private void softReset() {
        inited = false;
        captureStatus = 0;
        fromHost.reset();
        toHost.clear();
        headPosition = 0;
        awaitedInput = -1;
    }

    public synchronized boolean isAsleep() {
        return asleep;
    }

    // ---------------------------------------------------------------- replies

    private void status(int result, byte[] payload) {
        ByteBuffer block = le(new byte[88]);
        block.putInt(STATUS_SIGNATURE).putInt(88).putShort((short) code).putShort((short) result);
        block.put(payload, 0, Math.min(payload.length, 76));
        toHost.add(block.array());
    }

    private void status(int result) {
        status(result, new byte[0]);
    }

    private void send(byte[] data) {
        if (data.length > 0)
            toHost.add(data);
    }

    /** Status whose first word is the data length, then the data, for a result that carries it. */
    private void output(int result, byte[] data) {
        boolean carries = result == OK || result == SE_RIGHT_FRAME_UNQUALIFIED || result == SE_LEFT_FRAME_UNQUALIFIED;
        status(result, int4(carries ? data.length : 0));
        if (carries)
            send(data);
    }

    /** Acknowledges the command, then hands the next n bytes from the host to the handler. */
    private void input(int n, Consumer<byte[]> handler) {
        status(OK);
        awaitedInput = Math.max(n, 0);
        inputHandler = handler;
    }

    /** Input that is announced by a length: with none, the command goes straight to its answer. */
    private void optionalInput(int n, Consumer<byte[]> handler) {
        if (n > 0)
            input(n, handler);
        else
            handler.accept(new byte[0]);
    }

    // ---------------------------------------------------------------- commands

    private void command(byte[] block) {
        ByteBuffer b = le(block);
        code = b.getShort(8) & 0xFFFF;
        ByteBuffer c = le(Arrays.copyOfRange(block, 12, 88));
        if (locked && isGuardedByLock(code)) {
            status(DEV_LOCKED);
            return;
        }
        switch (code) {
            case 0x1005: output(OK, deviceInfo()); break;
            case 0x100C: {
                int certificateLength = c.getInt(0);
                input(certificateLength + c.getInt(4), in -> {
                    cameraCertificate = Arrays.copyOf(in, certificateLength);
                    status(OK);
                });
                break;
            }
            case 0x100D: input(c.getInt(0), in -> { customerCertificate = in; status(OK); }); break;
            case 0x100E: optionalInput(c.getInt(0), in -> { nonvolatileInfo = in; status(OK); }); break;
            case 0x100F: output(OK, cameraCertificate); break;
            case 0x1010:
                if (c.get(0) == 1)
                    customerCertificate = null;
                if (c.get(1) == 1)
                    cameraCertificate = newCameraCertificate();
                status(OK);
                break;
            case 0x10C0: output(OK, deviceConfig()); break;
            case 0x10C1: input(c.getInt(0), in -> {
                System.arraycopy(in, 0, config, 0, Math.min(in.length, config.length));
                status(OK);
            }); break;
            case 0x2003:
                inited = true;
                captureStatus = 0;
                status(OK, le(new byte[8]).putInt(WIDTH).putInt(HEIGHT).array());
                break;
            case 0x2007: inited = false; captureStatus = 0; status(OK); break;
            case 0x2009: startCapture(c); break;
            case 0x200A:
                if (captureStatus == 1 || captureStatus == 2)
                    captureStatus = 5;
                status(OK);
                break;
            case 0x2010:
                if (captureStatus != 1) {
                    status(SE_STARTSTOP_CAPTURE_FAILED);
                } else {
                    operated = true;
                    status(OK);
                }
                break;
            case 0x200B: {
                int clear = c.get(0);
                for (int slot = 0; slot < 2; slot++)
                    if (clear == 0 || clear == 3 || clear == slot + 1)
                        best[slot] = null;
                status(OK);
                break;
            }
            case 0x200C: resultImage(c, false); break;
            case 0x200D: resultImage(c, true); break;
            case 0x200E:
                advance();
                status(OK, new byte[] {(byte) captureStatus});
                break;
            case 0x200F: stream(); break;
            case 0x2011: quality(); break;
            case 0x2014: isoImage(c, false); break;
            case 0x2015: isoImage(c, true); break;
            case 0x3005: output(resultCode(), captureTemplate()); break;
            case 0x3006: optionalInput(c.getInt(0), in -> output(resultCode(), encrypt(captureTemplate()))); break;
            case 0x3007: input(c.getInt(0), in -> {
                if (!isTemplate(in))
                    status(TPL_CORRUPTED);
                else
                    status(OK, Arrays.copyOf(in, 12));
            }); break;
            case 0x3017: compare1N(c); break;
            case 0x3018: enrollTemplate(c, false); break;
            case 0x301D: enrollTemplate(c, true); break;
            case 0x3019: {
                byte[] template = gallery.get(id(c, 0));
                if (template == null)
                    status(GAL_ID_NOT_EXIST);
                else
                    output(OK, template);
                break;
            }
            case 0x301E: {
                byte[] template = gallery.get(id(c, 4));
                optionalInput(c.getInt(0), in -> {
                    if (template == null)
                        status(GAL_ID_NOT_EXIST);
                    else
                        output(OK, encrypt(template));
                });
                break;
            }
            case 0x301A: {
                byte[] template = gallery.get(id(c, 0));
                if (template == null)
                    status(GAL_ID_NOT_EXIST);
                else
                    compareWithCapture(template);
                break;
            }
            case 0x301B: input(c.getInt(0), this::compareWithCapture); break;
            case 0x301F: input(c.getInt(0), in -> compareWithCapture(decrypt(in))); break;
            case 0x3021: {
                byte[] template = gallery.get(id(c, 0));
                if (template == null)
                    status(GAL_ID_NOT_EXIST);
                else
                    status(OK, Arrays.copyOf(template, 12));
                break;
            }
            case 0x4005: asleep = true; status(OK); break;
            case 0x5001: leds.put(c.get(0) & 0xFF, c.get(1) == 1 ? "on " + c.getInt(2) + " ms" : "off"); status(OK); break;
            case 0x5002:
                leds.put(c.get(0) & 0xFF, c.get(1) == 1 ? "blinking " + c.getInt(2) + "/" + c.getInt(6) + " ms" : "off");
                status(OK);
                break;
            case 0x700E: optionalInput(c.getInt(0), in -> { savedData = in; status(OK); }); break;
            case 0x700F: output(OK, savedData); break;
            case 0x8003: gallery.clear(); gallery.putAll(committedGallery); galleryInfo(gallery, c); break;
            case 0x8004: galleryInfo(gallery, c); break;
            case 0x9008: galleryInfo(admins, c); break;
            case 0x8007: enrollCapture(gallery, id(c, 0), false); break;
            case 0x9002: enrollCapture(admins, id(c, 0), true); break;
            case 0x8014: status(gallery.remove(id(c, 0)) == null ? GAL_ID_NOT_EXIST : OK); break;
            case 0x9003:
                if (!privileged())
                    status(SEC_PRIVILEGE_RESTRICTED);
                else
                    status(admins.remove(id(c, 0)) == null ? GAL_ID_NOT_EXIST : OK);
                break;
            case 0x8015: gallery.clear(); status(OK); break;
            case 0x8016: committedGallery = new LinkedHashMap<>(gallery); status(OK); break;
            case 0x9001: setUserRole(c.get(0), id(c, 1)); break;
            case 0x9004: login(c.get(0), id(c, 1)); break;
            case 0x9005: loggedRole = -1; status(OK); break;
            case 0x9006:
            case 0x9007:
                if (!privileged()) {
                    status(SEC_PRIVILEGE_RESTRICTED);
                } else {
                    locked = code == 0x9006;
                    status(OK);
                }
                break;
            default: status(DEV_PROC_NOT_FOUND); break;
        }
    }

    private static boolean isGuardedByLock(int code) {
        switch (code) {
            case 0x10C1: case 0x2009: case 0x3018: case 0x301D: case 0x8007: case 0x8014: case 0x8015: case 0x8016:
                return true;
            default:
                return false;
        }
    }

    private boolean oldFirmware() {
        return firmwareVersion() <= 131099;
    }

    private int firmwareVersion() {
        return deviceVersion == 196631 && realVersion != 0 ? realVersion : deviceVersion;
    }

    private byte[] deviceInfo() {
        byte[] name = "iris camera".getBytes(StandardCharsets.US_ASCII);
        byte[] serialBytes = serial.getBytes(StandardCharsets.US_ASCII);
        byte[] firmware = String.format("%08X", firmwareVersion()).getBytes(StandardCharsets.US_ASCII);
        byte[] kernel = (kernelVersion + "." + kernelRevision).getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = le(new byte[54 + name.length + serialBytes.length + firmware.length + kernel.length]);
        b.putInt(name.length).put(name).putInt(serialBytes.length).put(serialBytes);
        b.putShort((short) (bino ? 2 : 1)).putLong(0);
        b.putInt(firmware.length).put(firmware).putLong(0);
        b.putInt(kernel.length).put(kernel).putLong(0);
        b.putInt(kernelVersion).putInt(kernelRevision).putInt(deviceFeatures);
        return b.array();
    }

    private byte[] deviceConfig() {
        if (oldFirmware())
            return Arrays.copyOf(config, 20);
        if (firmwareVersion() < 262144)
            return Arrays.copyOf(config, 42);
        return config.clone();
    }

    private float authenticationThreshold() {
        return le(config).getFloat(6);
    }

    // ---------------------------------------------------------------- capture

    private void startCapture(ByteBuffer c) {
        if (!inited) {
            status(SE_NOT_INIT);
            return;
        }
        captureParam = c.getShort(1);
        operated = c.get(4) != 2;
        eyeSelection = c.get(6);
        captureStatus = 1;
        frames = 0;
        best[0] = best[1] = null;
        status(OK);
    }

    private boolean captures(int slot) {
        if (!bino)
            return slot == 0;
        return eyeSelection == 0 || eyeSelection == 3 || eyeSelection == slot + 1;
    }

    /** One poll of a running capture: ready, then capturing for the asked frames, then complete. */
    private void advance() {
        if (captureStatus == 1 && operated && ++frames > 1) {
            captureStatus = 2;
            frames = 0;
        } else if (captureStatus == 2 && ++frames >= captureParam) {
            captureStatus = 3;
            for (int slot = 0; slot < 2; slot++) {
                if (!captures(slot))
                    continue;
                measure(slot);
                boolean qualified = totalScore[slot] >= QUALIFYING_SCORE && usableArea[slot] >= QUALIFYING_AREA;
                best[slot] = qualified ? eyes[slot].clone() : null;
            }
        }
    }

    /** Total score from the image's contrast; usable area as the share of pixels neither dark nor glaring. */
    private void measure(int slot) {
        byte[] image = eyes[slot];
        double sum = 0;
        double squares = 0;
        int usable = 0;
        for (byte pixel : image) {
            int v = pixel & 0xFF;
            sum += v;
            squares += (double) v * v;
            if (v >= 32 && v <= 224)
                usable++;
        }
        double mean = sum / image.length;
        double deviation = Math.sqrt(Math.max(0, squares / image.length - mean * mean));
        totalScore[slot] = (int) Math.min(100, Math.round(deviation * 1.5));
        usableArea[slot] = (int) Math.round(100.0 * usable / image.length);
    }

    private void stream() {
        if (config[12] == 0) {
            status(DEV_FUNCTION_DISABLED);
            return;
        }
        if (captureStatus != 1 && captureStatus != 2) {
            status(SE_NO_FRAME_AVAILABLE, int4(0));
            return;
        }
        try {
            Thread.sleep(frameMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        advance();
        int scale = Math.max(1, config[13]);
        int width = WIDTH / scale;
        int height = HEIGHT / scale;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(le(new byte[10]).put((byte) captureStatus).put((byte) 2).putInt(width).putInt(height).array(), 0, 10);
        for (int slot = 0; slot < 2; slot++) {
            if (!captures(slot))
                continue;
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    data.write(eyes[slot][y * scale * WIDTH + x * scale]);
        }
        output(OK, data.toByteArray());
    }

    /** 0 when every captured eye qualified, 12296/12295 when only the right/left eye did, else 12294. */
    private int resultCode() {
        if (!bino)
            return best[0] != null ? OK : SE_NO_QUALIFIED_FRAME;
        if (best[0] != null && best[1] != null)
            return OK;
        if (best[0] != null)
            return SE_LEFT_FRAME_UNQUALIFIED;
        if (best[1] != null)
            return SE_RIGHT_FRAME_UNQUALIFIED;
        return SE_NO_QUALIFIED_FRAME;
    }

    private void quality() {
        int result = resultCode();
        ByteBuffer s = le(new byte[4]);
        for (int slot = 0; slot < 2; slot++)
            if (best[slot] != null)
                s.put((byte) totalScore[slot]).put((byte) usableArea[slot]);
        status(result, s.array());
    }

    // ---------------------------------------------------------------- result images

    private void resultImage(ByteBuffer c, boolean encrypted) {
        int kind = c.get(0);
        int format = c.get(1) & 0xFF;
        int requestLength = (oldFirmware() ? 3 : 7) + (bino ? 1 : 0);
        int volatileSize = encrypted ? c.getInt(requestLength) : 0;
        optionalInput(volatileSize, volatileInfo -> {
            int result = resultCode();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int slot = 0; slot < 2; slot++) {
                if (best[slot] == null)
                    continue;
                byte[] block = imageBlock(kind, format, slot);
                if (encrypted)
                    block = encryptedBlock(volatileInfo, block);
                data.write(block, 0, block.length);
            }
            output(result, data.toByteArray());
        });
    }

    private byte[] encryptedBlock(byte[] volatileInfo, byte[] plain) {
        byte[] cipher = encrypt(plain);
        return le(new byte[8 + volatileInfo.length + cipher.length])
                .putInt(volatileInfo.length).put(volatileInfo).putInt(cipher.length).put(cipher).array();
    }

    /** The image of a kind: kind 7 is the centre half of the frame, the others the whole frame. */
    private static byte[] kindImage(int kind, byte[] frame, int[] size) {
        if (kind != 7) {
            size[0] = WIDTH;
            size[1] = HEIGHT;
            return frame;
        }
        size[0] = WIDTH / 2;
        size[1] = HEIGHT / 2;
        byte[] crop = new byte[size[0] * size[1]];
        for (int y = 0; y < size[1]; y++)
            System.arraycopy(frame, (y + HEIGHT / 4) * WIDTH + WIDTH / 4, crop, y * size[0], size[0]);
        return crop;
    }

    private byte[] imageBlock(int kind, int format, int slot) {
        int[] size = new int[2];
        byte[] pixels = kindImage(kind, best[slot], size);
        if (format == 2)
            return le(new byte[10 + pixels.length]).put((byte) kind).put((byte) 2)
                    .putInt(size[0]).putInt(size[1]).put(pixels).array();
        byte[] body = (format & 0x7F) == 10 ? jpeg2000(size[0], size[1], pixels) : pixels;
        if ((format & 0x80) != 0)
            body = withImageHeader(kind, format & 0x7F, slot, size, body);
        return le(new byte[10 + body.length]).put((byte) kind).put((byte) format)
                .putInt(body.length).putInt(0).put(body).array();
    }

    /** The header that Iddk2000Apis.getImageData reads in front of format 130 and 138 data. */
    private byte[] withImageHeader(int kind, int format, int slot, int[] size, byte[] body) {
        byte[] serialBytes = serial.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = le(new byte[1 + 4 + 1 + 2 + 4 + serialBytes.length + 4 + 8 + 32 + body.length]);
        b.put((byte) 0xFF).putInt(2).put((byte) (bino ? slot + 1 : 0)).putShort((short) (bino ? 2 : 1));
        b.putInt(serialBytes.length).put(serialBytes).putShort((short) kind).putShort((short) format);
        if (format == 2)
            b.putInt(size[0]).putInt(size[1]);
        else
            b.putInt(body.length).putInt(0);
        b.position(b.position() + 32);
        return b.put(body).array();
    }

    private static byte[] jpeg2000(int width, int height, byte[] pixels) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setDataElements(0, 0, width, height, pixels);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, "jpeg2000", out))
                throw new IllegalStateException("no JPEG 2000 writer");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * A plain ISO-style record: "IIR", the revision, the record length, the number of eyes, then for
     * each eye its side, kind, format, width, height, data length and data.
     */
    private void isoImage(ByteBuffer c, boolean encrypted) {
        int revision = c.get(0);
        int kind = c.get(1);
        int format = c.get(2) & 0xFF;
        int requestLength = oldFirmware() ? 4 : 18;
        int whichEye = oldFirmware() ? 0 : c.get(8);
        Consumer<byte[]> answer = volatileInfo -> {
            int result = resultCode();
            ByteArrayOutputStream eyeRecords = new ByteArrayOutputStream();
            int count = 0;
            for (int slot = 0; slot < 2; slot++) {
                if (best[slot] == null || (bino && (whichEye == 1 || whichEye == 2) && whichEye != slot + 1))
                    continue;
                int[] size = new int[2];
                byte[] pixels = kindImage(kind, best[slot], size);
                byte[] body = format == 10 ? jpeg2000(size[0], size[1], pixels) : pixels;
                byte[] eye = le(new byte[15 + body.length]).put((byte) (bino ? slot + 1 : 0)).put((byte) kind)
                        .put((byte) format).putInt(size[0]).putInt(size[1]).putInt(body.length).put(body).array();
                eyeRecords.write(eye, 0, eye.length);
                count++;
            }
            byte[] eyesData = eyeRecords.toByteArray();
            byte[] record = le(new byte[14 + eyesData.length]).put("IIR\0".getBytes(StandardCharsets.US_ASCII))
                    .putShort((short) revision).putInt(14 + eyesData.length).putInt(count).put(eyesData).array();
            output(count == 0 ? SE_NO_QUALIFIED_FRAME : result, encrypted ? encrypt(record) : record);
        };
        if (encrypted)
            optionalInput(c.getInt(requestLength), answer);
        else
            answer.accept(new byte[0]);
    }

    // ---------------------------------------------------------------- templates and gallery

    /**
     * A template: template version, creator version, left, right, unknown and total iris counts,
     * then for each iris its side and a code of the signs of the brightness steps between blocks
     * of the image.
     */
    private byte[] captureTemplate() {
        ByteArrayOutputStream irises = new ByteArrayOutputStream();
        int[] counts = new int[3];
        for (int slot = 0; slot < 2; slot++) {
            if (best[slot] == null)
                continue;
            int side = bino ? slot + 1 : 0;
            counts[side]++;
            irises.write(side);
            byte[] irisCode = irisCode(best[slot]);
            irises.write(irisCode, 0, irisCode.length);
        }
        if (irises.size() == 0)
            return new byte[0];
        byte[] body = irises.toByteArray();
        return le(new byte[12 + body.length]).putInt(2).putInt(firmwareVersion()).put((byte) counts[2])
                .put((byte) counts[1]).put((byte) counts[0]).put((byte) (counts[0] + counts[1] + counts[2]))
                .put(body).array();
    }

    /** The signs of the brightness steps along circles around the image centre, where an iris lies. */
    private static byte[] irisCode(byte[] image) {
        byte[] irisCode = new byte[CODE_BYTES];
        for (int bit = 0; bit < CODE_BYTES * 8; bit++) {
            double radius = HEIGHT * (0.15 + 0.025 * (bit / CODE_ANGLES));
            double angle = 2 * Math.PI * (bit % CODE_ANGLES) / CODE_ANGLES;
            if (pixelAt(image, radius, angle + 2 * Math.PI / CODE_ANGLES) > pixelAt(image, radius, angle))
                irisCode[bit / 8] |= 1 << (bit % 8);
        }
        return irisCode;
    }

    private static int pixelAt(byte[] image, double radius, double angle) {
        int x = (int) Math.round(WIDTH / 2 + radius * Math.cos(angle));
        int y = (int) Math.round(HEIGHT / 2 + radius * Math.sin(angle));
        return image[y * WIDTH + x] & 0xFF;
    }

    private static boolean isTemplate(byte[] template) {
        if (template == null || template.length < 12)
            return false;
        int total = template[11] & 0xFF;
        return total > 0 && total == (template[8] & 0xFF) + (template[9] & 0xFF) + (template[10] & 0xFF)
                && template.length == 12 + total * (1 + CODE_BYTES);
    }

    /** The smallest scaled share of differing code bits over irises of the same or an unknown side. */
    private static float distance(byte[] first, byte[] second) {
        float smallest = DISTANCE_SCALE;
        for (int i = 12; i < first.length; i += 1 + CODE_BYTES)
            for (int j = 12; j < second.length; j += 1 + CODE_BYTES) {
                if (first[i] != second[j] && first[i] != 0 && second[j] != 0)
                    continue;
                int differing = 0;
                for (int k = 1; k <= CODE_BYTES; k++)
                    differing += Integer.bitCount((first[i + k] ^ second[j + k]) & 0xFF);
                smallest = Math.min(smallest, DISTANCE_SCALE * differing / (CODE_BYTES * 8));
            }
        return smallest;
    }

    private void compareWithCapture(byte[] template) {
        byte[] capture = captureTemplate();
        if (!isTemplate(template))
            status(TPL_CORRUPTED);
        else if (capture.length == 0)
            status(resultCode());
        else
            status(OK, le(new byte[4]).putFloat(distance(capture, template)).array());
    }

    private void compare1N(ByteBuffer c) {
        float threshold = oldFirmware() ? authenticationThreshold() : c.getFloat(0);
        byte[] capture = captureTemplate();
        if (gallery.isEmpty()) {
            status(GAL_EMPTY);
            return;
        }
        if (capture.length == 0) {
            status(resultCode());
            return;
        }
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int count = 0;
        for (Map.Entry<String, byte[]> enrollee : gallery.entrySet()) {
            float distance = distance(capture, enrollee.getValue());
            if (distance >= threshold)
                continue;
            byte[] record = new byte[36];
            byte[] id = enrollee.getKey().getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(id, 0, record, 0, id.length);
            le(record).putFloat(32, distance);
            records.write(record, 0, record.length);
            count++;
        }
        status(OK, le(new byte[8]).putInt(count).putInt(records.size()).array());
        send(records.toByteArray());
    }

    private void enrollTemplate(ByteBuffer c, boolean encrypted) {
        String id = id(c, 4);
        input(c.getInt(0), in -> {
            byte[] template = encrypted ? decrypt(in) : in;
            if (!isTemplate(template))
                status(TPL_CORRUPTED);
            else if (gallery.containsKey(id))
                status(GAL_ENROLL_DUPLICATED);
            else {
                gallery.put(id, template);
                status(OK, int4(0));
            }
        });
    }

    private void enrollCapture(Map<String, byte[]> into, String id, boolean admin) {
        byte[] template = captureTemplate();
        if (admin && !privileged())
            status(SEC_PRIVILEGE_RESTRICTED);
        else if (template.length == 0)
            status(resultCode());
        else if (into.containsKey(id) || (!admin && isDuplicate(template)))
            status(GAL_ENROLL_DUPLICATED);
        else {
            into.put(id, template);
            status(OK);
        }
    }

    /** With deduplication on, a capture that matches an enrollee is not enrolled again. */
    private boolean isDuplicate(byte[] template) {
        if (config[1] == 0)
            return false;
        float threshold = le(config).getFloat(2);
        for (byte[] enrolled : gallery.values())
            if (distance(template, enrolled) < threshold)
                return true;
        return false;
    }

    private void galleryInfo(Map<String, byte[]> ids, ByteBuffer c) {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        int used = 0;
        for (Map.Entry<String, byte[]> enrollee : ids.entrySet()) {
            byte[] id = enrollee.getKey().getBytes(StandardCharsets.US_ASCII);
            list.write(id, 0, id.length);
            list.write(0);
            used += enrollee.getValue()[11] & 0xFF;
        }
        ByteBuffer s = le(new byte[16]).putInt(ids.size()).putInt(used).putInt(MAX_SLOTS).putInt(list.size());
        status(ids.isEmpty() ? GAL_EMPTY : OK, s.array());
        if (!ids.isEmpty() && (oldFirmware() || c.get(0) == 1))
            send(list.toByteArray());
    }

    // ---------------------------------------------------------------- administration

    private boolean privileged() {
        return admins.isEmpty() || loggedRole == 0;
    }

    private void setUserRole(int role, String id) {
        if (!privileged())
            status(SEC_PRIVILEGE_RESTRICTED);
        else if (!gallery.containsKey(id) && !admins.containsKey(id))
            status(GAL_ID_NOT_EXIST);
        else {
            roles.put(id, role);
            status(OK);
        }
    }

    /** Logs in the enrollee of the given role whose iris matches the current capture. */
    private void login(int role, String id) {
        byte[] enrolled = role == 0 ? admins.get(id) : gallery.get(id);
        byte[] capture = captureTemplate();
        if (enrolled == null)
            status(GAL_ID_NOT_EXIST);
        else if (role != 0 && roles.getOrDefault(id, 2) != role)
            status(SEC_PRIVILEGE_RESTRICTED);
        else if (capture.length == 0 || distance(capture, enrolled) >= authenticationThreshold())
            status(SEC_FAILED);
        else {
            loggedRole = role;
            status(OK);
        }
    }

    // ---------------------------------------------------------------- security

    private byte[] newCameraCertificate() {
        certificateGeneration++;
        return ("camera certificate " + serial + " #" + certificateGeneration).getBytes(StandardCharsets.US_ASCII);
    }

    /** A plain reversible transform keyed by the customer certificate, or else the camera's. */
    private byte[] encrypt(byte[] data) {
        byte[] key = customerCertificate != null && customerCertificate.length > 0 ? customerCertificate : cameraCertificate;
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        return out;
    }

    private byte[] decrypt(byte[] data) {
        return encrypt(data);
    }

    // ---------------------------------------------------------------- helpers

    private static String id(ByteBuffer c, int offset) {
        int end = offset;
        while (end < 76 && c.get(end) != 0)
            end++;
        return new String(c.array(), offset, end - offset, StandardCharsets.US_ASCII);
    }

    private static byte[] int4(int value) {
        return le(new byte[4]).putInt(value).array();
    }

    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
