/*
 * Saves camera captures and builds combined images from a left and right shot. Each run stores one
 * captured JPEG, chosen by G.operationStep: step zero writes a "_L.jpg" and step one writes a
 * matching "_R.jpg", so step zero must run first to set the shared G.saveFileName. The encoded
 * bytes of both shots stay in G.bitmapByte between runs. After the right shot, mergeBitmap reads
 * both arrays to write a side-by-side "_VR.jpg" (rotation 90 or 270 only) and a channel-mixed
 * "_rb.jpg", then posts a thumbnail. Progress is reported through G.handler messages before and
 * after each stage.
 */
package net.cyviro.mahaljsp.immersivecameraad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class AlgorithmBitmapThread implements Runnable {
    /**
     * The capture this runnable consumes; saveImage closes it in its finally block, so one
     * instance handles exactly one capture.
     */
    Image image;

    public AlgorithmBitmapThread(Image image){
        this.image = image;
    }

    @Override
    public void run() {
        // The output directory is created before any FileOutputStream is opened, since opening a
        // file in a missing directory throws FileNotFoundException.
        if(!G.dir.exists()){
            G.dir.mkdirs();
        }

        saveImage();
    }

    private void saveImage() {
        FileOutputStream fileOutputStream = null;

        try{
            // Plane 0 holds the encoded image bytes, which are later decoded by BitmapFactory and
            // BitmapRegionDecoder.
            ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
            if(G.operationStep == G.OPERATION_STEP_ZERO_PICTURE){
                G.handler.sendEmptyMessage(G.CHANGE_STEP_SAVE_PICTURE0);
                // The timestamp becomes the shared base name, so the "_R", "_VR" and "_rb" files
                // written later all carry the same prefix as this "_L" file.
                G.saveFileName = Long.toString(System.currentTimeMillis());
                fileOutputStream = new FileOutputStream(new File(G.dir,  G.saveFileName + "_L.jpg"));

                // The bytes are copied into G.bitmapByte because the Image buffer is invalid once
                // the image is closed, and mergeBitmap needs them during the next run.
                G.bitmapByte[0] = new byte[byteBuffer.remaining()];
                byteBuffer.get(G.bitmapByte[0]);

                // Camera 0 bytes are written unchanged; any other camera is decoded, mirrored and
                // re-encoded at quality 100.
                if(G.cameraId == 0){
                    fileOutputStream.write(G.bitmapByte[0]);
                }else {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(G.bitmapByte[0], 0, G.bitmapByte[0].length);
                    Matrix matrix = new Matrix();
                    // At rotation 0 the image is flipped top to bottom; at every other rotation it
                    // is flipped left to right.
                    if(G.deviceRotation == 0){
                        matrix.preScale(1.0f, -1.0f);
                    }else {
                        matrix.preScale(-1.0f, 1.0f);
                    }
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    bitmap.recycle();
                }
                G.handler.sendEmptyMessage(G.CHANGE_STEP_SAVED_PICTURE0);
            }else if(G.operationStep == G.OPERATION_STEP_ONE_PICTURE){
                G.handler.sendEmptyMessage(G.CHANGE_STEP_SAVE_PICTURE1);
                fileOutputStream = new FileOutputStream(new File(G.dir,  G.saveFileName + "_R.jpg"));

                G.bitmapByte[1] = new byte[byteBuffer.remaining()];
                byteBuffer.get(G.bitmapByte[1]);
                if(G.cameraId == 0){
                    fileOutputStream.write(G.bitmapByte[1]);
                }else {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(G.bitmapByte[1], 0, G.bitmapByte[1].length);
                    Matrix matrix = new Matrix();
                    if(G.deviceRotation == 0){
                        matrix.preScale(1.0f, -1.0f);
                    }else {
                        matrix.preScale(-1.0f, 1.0f);
                    }
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    bitmap.recycle();
                }
                G.handler.sendEmptyMessage(G.CHANGE_STEP_SAVED_PICTURE1);
                // The merge runs on this same thread, right after the right image is saved, so
                // both byte arrays are present.
                G.handler.sendEmptyMessage(G.CHANGE_STEP_MERGE);


                mergeBitmap();
                G.handler.sendEmptyMessage(G.CHANGE_STEP_MERGED);
            }
        }catch(FileNotFoundException fileNotFoundException){
            fileNotFoundException.printStackTrace();
        }catch(IOException iOException){
            iOException.printStackTrace();
        }finally {
            // The image and stream are closed whether or not saving threw.
            if (null != image) {
                image.close();
            }
            if (null != fileOutputStream) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Merges the two shots held in G.bitmapByte into two output images and leaves the full merged
     * result in G.mergeBitmap. It also nulls both byte arrays.
     */
    public void mergeBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapRegionDecoder bitmapRegionDecoderL = null;
        BitmapRegionDecoder bitmapRegionDecoderR = null;
        try {
            bitmapRegionDecoderL = BitmapRegionDecoder.newInstance(G.bitmapByte[0], 0, G.bitmapByte[0].length, false);
            bitmapRegionDecoderR = BitmapRegionDecoder.newInstance(G.bitmapByte[1], 0, G.bitmapByte[1].length, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Canvas size comes from the left image. For a 4000x3000 shot the VR canvas is 4000x1500,
        // and inSampleSize 2 decodes each shot at 2000x1500, so the two halves sit side by side at
        // x 0 and x 2000.
        int widthVR = bitmapRegionDecoderL.getWidth();
        int heightVR = bitmapRegionDecoderL.getHeight() / 2;
        options.inSampleSize = 2;
        Bitmap bitmapVR = Bitmap.createBitmap(widthVR, heightVR, Bitmap.Config.ARGB_8888);
        Canvas canvasVR = new Canvas(bitmapVR);
        if(G.deviceRotation == 270 || G.deviceRotation == 90){
            Bitmap bitmap = BitmapFactory.decodeByteArray(G.bitmapByte[0], 0, G.bitmapByte[0].length, options);
            if (G.cameraId == 1) {
                Matrix matrix = new Matrix();
                // Only a horizontal mirror is applied here, unlike the rotation-dependent flip
                // used for single saves.
                matrix.preScale(-1.0f, 1.0f);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }
            canvasVR.drawBitmap(bitmap, 0, 0, null);
            bitmap = BitmapFactory.decodeByteArray(G.bitmapByte[1], 0, G.bitmapByte[1].length, options);
            if(G.cameraId == 1){
                Matrix matrix = new Matrix();
                matrix.preScale(-1.0f, 1.0f);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }
            canvasVR.drawBitmap(bitmap, widthVR / 2, 0, null);
            bitmap.recycle();

            OutputStream outputStream;
            try {
                outputStream = new FileOutputStream(new File(G.dir, G.saveFileName + "_VR.jpg"));
                bitmapVR.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The VR canvas is recycled on every path, including rotations where nothing was drawn or
        // written.
        bitmapVR.recycle();
        G.bitmapByte[0] = null;
        G.bitmapByte[1] = null;

        // The full merge decodes regions at native resolution, so inSampleSize is reset to 1.
        options.inSampleSize = 1;
        int widthMerge = bitmapRegionDecoderL.getWidth();
        int heightMerge = bitmapRegionDecoderL.getHeight();
        G.mergeBitmap = Bitmap.createBitmap(widthMerge, heightMerge, Bitmap.Config.ARGB_8888);
        Canvas canvasMerge = new Canvas(G.mergeBitmap);
        // The image is processed as a 4x4 grid of tiles. Each tile is decoded from both shots at
        // the same rectangle, so pixel i in pixelsL and pixelsR covers the same position.
        widthMerge = widthMerge / 4;
        heightMerge = heightMerge / 4;
        for(int x=0; x<4; x++){
            for(int y=0; y<4; y++){
                Bitmap bitmapL = bitmapRegionDecoderL.decodeRegion(new Rect(x * widthMerge, y * heightMerge, x * widthMerge + widthMerge, y * heightMerge + heightMerge), options);
                int[] pixelsL = new int[widthMerge * heightMerge];
                bitmapL.getPixels(pixelsL, 0, widthMerge, 0, 0, widthMerge, heightMerge);
                bitmapL.recycle();
                Bitmap bitmapR = bitmapRegionDecoderR.decodeRegion(new Rect(x * widthMerge, y * heightMerge, x * widthMerge + widthMerge, y * heightMerge + heightMerge), options);
                int[] pixelsR = new int[widthMerge * heightMerge];
                bitmapR.getPixels(pixelsR, 0, widthMerge, 0, 0, widthMerge, heightMerge);
                bitmapR.recycle();
                // Java ByteBuffers are big-endian, so each int put here lands in memory as its
                // bytes from high to low, matching the byte order copyPixelsFromBuffer expects.
                ByteBuffer byteBuffer = ByteBuffer.allocate(widthMerge * heightMerge * 4);
                IntBuffer intBuffer = byteBuffer.asIntBuffer();
                // With left pixel 0xFF102030 and right pixel 0xFF405060, the shifts and masks give
                // 0x105060FF: red 0x10 from the left and green 0x50 and blue 0x60 from the right,
                // with full alpha.
                for(int i=0; i<pixelsL.length; i++){
                    // RGBA bytes: red from the left image, green and blue from the right image
                    intBuffer.put(((pixelsL[i] << 8) & 0xFF000000) | ((pixelsR[i] << 8) & 0x00FFFF00) | 0xff);
                }
                ((Buffer) byteBuffer).position(0);
                Bitmap bitmap = Bitmap.createBitmap(widthMerge, heightMerge, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(byteBuffer);
                canvasMerge.drawBitmap(bitmap, x * widthMerge, y * heightMerge, null);
                bitmap.recycle();
            }
        }
        bitmapRegionDecoderL.recycle();
        bitmapRegionDecoderR.recycle();
        OutputStream outputStream;
        try {
            outputStream = new FileOutputStream(new File(G.dir, G.saveFileName + "_rb.jpg"));
            // For camera 1 the merged result gets the same rotation-dependent flip as the single
            // saves before it is encoded.
            if(G.cameraId == 1){
                Matrix matrix = new Matrix();
                if(G.deviceRotation == 0){
                    matrix.preScale(1.0f, -1.0f);
                }else {
                    matrix.preScale(-1.0f, 1.0f);
                }

                G.mergeBitmap = Bitmap.createBitmap( G.mergeBitmap, 0, 0,  G.mergeBitmap.getWidth(),  G.mergeBitmap.getHeight(), matrix, false);
            }

            G.mergeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();

            // The thumbnail is taken from the final (possibly flipped) merged bitmap and announced
            // with SHOW_THUMBNAIL after the file is closed.
            G.thumbnail = ThumbnailUtils.extractThumbnail( G.mergeBitmap, 256, 256);
            G.handler.sendEmptyMessage(G.SHOW_THUMBNAIL);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
