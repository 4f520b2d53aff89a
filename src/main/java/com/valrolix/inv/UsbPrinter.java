/*
 * Drives a USB printer-class device with ESC/POS bytes: it finds an attached device that exposes a
 * printer interface, asks the user for permission, and prints a bitmap as a raster image.
 * findAndConnect stores the device and requests permission. printBitmap reuses the stored device
 * or searches again, then opens a connection, sends a reset, the image in chunks and a paper feed,
 * and closes the connection. Because the permission request is asynchronous, printing returns
 * false until the user has granted it.
 */
package com.valrolix.inv;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsbPrinter {
    private Context context;
    private UsbManager usbManager;
    /**
     * Action of the broadcast PendingIntent passed with the permission request.
     */
    private static final String ACTION_USB_PERMISSION = "com.valrolix.inv.USB_PERMISSION";

    // متغيرات الاتصال المحفوظة
    private UsbDevice usbDevice;
    /**
     * Each print replaces both this connection and the endpoint; they stay in these fields after
     * the connection is closed.
     */
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    public UsbPrinter(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Takes the first matching device in the order getDeviceList returns; if none matches, the
     * previously stored device is kept.
     */
    public void findAndConnect() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (isPrinter(device)) {
                usbDevice = device; // حفظ الجهاز
                requestPermission(device);
                break;
            }
        }
    }

    /**
     * A device counts as a printer when any of its interfaces has the USB printer class.
     */
    private boolean isPrinter(UsbDevice device) {
        for (int i=0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return true;
            }
        }
        return false;
    }

    private void requestPermission(UsbDevice device) {
        // Asks only when permission is missing; the call returns at once, and the user's answer
        // arrives later as a broadcast.
        if (!usbManager.hasPermission(device)) {
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
            usbManager.requestPermission(device, pi);
        }
    }

    // --- دالة الطباعة (رسم الصورة أولاً) ---
    public boolean printBitmap(Bitmap bitmap) {
        // The second null check follows the search because findAndConnect may find nothing.
        if (usbDevice == null) findAndConnect();
        if (usbDevice == null) return false;

        // Returns false while permission is still pending or was refused; OrderService then
        // retries on a later poll.
        if (!usbManager.hasPermission(usbDevice)) return false;

        // البحث عن القنوات
        UsbInterface usbInterface = null;
        UsbEndpoint epBulkOut = null;
        // Looks for a printer-class interface with a bulk OUT endpoint, the channel that carries
        // data to the printer.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface iface = usbDevice.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                usbInterface = iface;
                for(int j=0; j<iface.getEndpointCount(); j++){
                    UsbEndpoint ep = iface.getEndpoint(j);
                    if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT){
                        epBulkOut = ep;
                        break;
                    }
                }
            }
        }

        if (usbInterface == null || epBulkOut == null) return false;

        // بدء الاتصال
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) return false;
        // Passing true forces the claim, detaching any kernel driver bound to the interface.
        connection.claimInterface(usbInterface, true);
        endpoint = epBulkOut;

        // تنسيق أولي (Reset)
        byte[] init = {0x1B, 0x40};
        // bulkTransfer returns a negative value on failure, and each transfer may wait up to 5000
        // ms.
        boolean sent = connection.bulkTransfer(endpoint, init, init.length, 5000) >= 0;

        // تحويل الصورة إلى بيانات كثيفة وإرسالها
        byte[] imageBytes = bitmapToBytes(bitmap);

        // إرسال البيانات على أجزاء
        int chunkSize = 16384;
        // Example: a 576×300 bitmap gives 8 + 72×300 = 21608 bytes, sent as 16384 and then 5224;
        // the loop stops at the first failed chunk.
        for (int i = 0; sent && i < imageBytes.length; i += chunkSize) {
            int len = Math.min(chunkSize, imageBytes.length - i);
            byte[] chunk = new byte[len];
            System.arraycopy(imageBytes, i, chunk, 0, len);
            sent = connection.bulkTransfer(endpoint, chunk, len, 5000) >= 0;
        }

        // تغذية الورق بأسطر فارغة
        byte[] feed = "\n\n\n\n".getBytes();
        // Feeds paper only if every earlier send succeeded.
        if (sent) sent = connection.bulkTransfer(endpoint, feed, feed.length, 5000) >= 0;

        // A new connection is opened for each print and closed here; a failed transfer stops the
        // job and fails the print.
        connection.close(); // ملاحظة: يمكن إبقاء الاتصال مفتوحاً لطباعة أسرع، لكن إغلاقه أضمن
        return sent;
    }

    /**
     * Packs the bitmap into a raster-image command: an 8-byte header, then one bit per pixel, row
     * by row.
     */
    private byte[] bitmapToBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds up so a partial last byte is covered: width 576 gives 72, and width 570 also
        // gives 72, with the last 6 bits unused.
        int bytesPerRow = (width + 7) / 8;

        List<Byte> command = new ArrayList<>();
        // أمر ESC/POS لطباعة الصور
        command.add((byte) 0x1D);
        command.add((byte) 0x76);
        command.add((byte) 0x30);
        command.add((byte) 0x00);
        // Width in bytes and height, each written as low byte then high byte; a height of 300
        // becomes 44 and 1.
        command.add((byte) (bytesPerRow % 256));
        command.add((byte) (bytesPerRow / 256));
        command.add((byte) (height % 256));
        command.add((byte) (height / 256));

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < bytesPerRow; x++) {
                byte b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int pixelX = x * 8 + bit;
                    if (pixelX < width) {
                        // Any pixel that is not exactly opaque white becomes a dot, so
                        // anti-aliased grey edges print black.
                        if (bitmap.getPixel(pixelX, y) != Color.WHITE) {
                            // The leftmost pixel of each group goes in the most significant bit;
                            // bits for pixels past the width stay 0.
                            b |= (1 << (7 - bit));
                        }
                    }
                }
                command.add(b);
            }
        }

        // Copies the boxed list into the byte array that the transfer needs.
        byte[] result = new byte[command.size()];
        for (int i = 0; i < command.size(); i++) {
            result[i] = command.get(i);
        }
        return result;
    }
}
