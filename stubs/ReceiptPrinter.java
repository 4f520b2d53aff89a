package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the USB receipt printer (a device). plugIn() attaches a USB device with a
 * printer-class interface and a bulk OUT endpoint to Robolectric's UsbManager, with permission.
 * As the shadow of the connection that the app opens to it (listed in robolectric.properties), it
 * takes every byte sent, decodes each job's GS v 0 raster and saves it as a PNG, set bits black, in
 * the folder that it was given.
 */
@Implements(UsbDeviceConnection.class)
public class ReceiptPrinter extends ShadowUsbDeviceConnection {
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static final List<File> receipts = new ArrayList<>();
    private static File folder;
    // How far the received bytes have been decoded into receipts.
    private static int decoded;
    // How many of the next transfers time out.
    private static int busy;

    public static void plugIn(Context context, File receiptsFolder) {
        synchronized (received) {
            received.reset();
            receipts.clear();
            decoded = 0;
            busy = 0;
            folder = receiptsFolder;
        }
        receiptsFolder.mkdirs();
        UsbEndpoint bulkOut = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[] {bulkOut});
        UsbConfiguration configuration = new UsbConfiguration(1, "receipt", 0, 50);
        configuration.setInterfaces(new Parcelable[] {printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0,
                "Stand-in", "Receipt printer", "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    public static void busyFor(int transfers) {
        synchronized (received) {
            busy = transfers;
        }
    }

    public static byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public static List<File> receipts() {
        synchronized (received) {
            return new ArrayList<>(receipts);
        }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (received) {
            if (busy > 0) {
                busy--;
                return -1;
            }
            received.write(buffer, offset, length);
            saveRasters(received.toByteArray());
        }
        return length;
    }

    private static void saveRasters(byte[] bytes) {
        for (int i = decoded; i + 8 <= bytes.length; i++) {
            if (bytes[i] != 0x1D || bytes[i + 1] != 0x76 || bytes[i + 2] != 0x30) continue;
            int rowBytes = (bytes[i + 4] & 0xFF) | (bytes[i + 5] & 0xFF) << 8;
            int rows = (bytes[i + 6] & 0xFF) | (bytes[i + 7] & 0xFF) << 8;
            int start = i + 8;
            if (start + rowBytes * rows > bytes.length) return; // the rest is still on its way
            BufferedImage image = new BufferedImage(rowBytes * 8, rows, BufferedImage.TYPE_BYTE_BINARY);
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < rowBytes * 8; x++) {
                    boolean set = (bytes[start + y * rowBytes + x / 8] >> (7 - x % 8) & 1) == 1;
                    image.setRGB(x, y, set ? 0x000000 : 0xFFFFFF);
                }
            }
            File png = new File(folder, "receipt-" + (receipts.size() + 1) + ".png");
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            receipts.add(png);
            decoded = start + rowBytes * rows;
            i = decoded - 1;
        }
    }
}
