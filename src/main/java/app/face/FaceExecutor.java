/*
 * Static bridge between app frames and the native face detector in MLFaceJNI. initializeDetector
 * loads the model directories with option bits packed by toJniOptions. detectFaces converts a
 * FrameInput into a JNIFrame via toJniFrame, runs the shared mlFaceJni instance and maps each
 * returned FaceInfo into a FaceResult. releaseModel unloads the models. Native failures are logged
 * and, except for checked exceptions during detection, rethrown as RemoteException.
 */
package app.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.RemoteException;

import com.huawei.hms.mlkit.face.JNIFrame;
import com.huawei.hms.mlkit.face.MLFaceJNI;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import detection.ContourResult;
import detection.FaceConfig;
import detection.FaceResult;
import detection.FrameInput;
import detection.LandmarkResult;
import detection.Point3;
import logging.Logger;

/**
 * 人脸检测实现
 */
public class FaceExecutor {

    /**
     * One instance shared by every detectFaces caller; initialization and unloading use static
     * MLFaceJNI methods instead of this object.
     */
    public static MLFaceJNI mlFaceJni = new MLFaceJNI();

    /**
     * 初始化人脸检测
     *
     * @param context     上下文
     * @param faceConfig  人脸检测配置项
     * @return 初始化结果
     */
    public static int initializeDetector(Context context,FaceConfig faceConfig) throws RemoteException {
        try {
            List<String> vec = MLFaceJNI.getModelDirs(context);
            // Stays -1 when the model directory list is null or empty, so the native initializer
            // is then never called; otherwise the native code is returned unchanged.
            int errorCode = -1;
            if (vec != null && !vec.isEmpty()) {
                String[] modelDirs = new String[vec.size()];
                vec.toArray(modelDirs);
                errorCode = MLFaceJNI.initialize(toJniOptions(faceConfig), modelDirs);
            }

            return errorCode;
        } catch (RuntimeException e) {
            // Both catch branches behave alike: they log and rethrow a RemoteException carrying
            // only the message text, not the cause.
            Logger.error("faceExecutor", "initialize failed " + e.getMessage());
            throw new RemoteException(e.getMessage());
        } catch (Exception e) {
            Logger.error("faceExecutor", "initialize failed " + e.getMessage());
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * 将配置项转换为JNI检测选项位
     */
    public static int toJniOptions(FaceConfig config) {
        int feature = 0;

        // feature is always 0. Bit 2 of featureFlags sets the block 8128, which is
        // 64+128+256+512+1024+2048+4096, so all seven bits tested below are on at once.
        int option = (config.featureFlags & 2) > 0 ? 8128 : feature;
        // Shift binds tighter than the mask, so featureFlags bit 4 maps to 64, bit 8 to 128, up to
        // bit 256 to 4096. Example: featureFlags 20 gives 20<<4 = 320 = 256+64.
        if ((config.featureFlags << 4 & 64) > 0) {
            option |= 64;
        }

        if ((config.featureFlags << 4 & 128) > 0) {
            option |= 128;
        }

        if ((config.featureFlags << 4 & 256) > 0) {
            option |= 256;
        }

        if ((config.featureFlags << 4 & 512) > 0) {
            option |= 512;
        }

        if ((config.featureFlags << 4 & 1024) > 0) {
            option |= 1024;
        }

        if ((config.featureFlags << 4 & 2048) > 0) {
            option |= 2048;
        }

        if ((config.featureFlags << 4 & 4096) > 0) {
            option |= 4096;
        }

        // With tracking on, track is 1 plus 262144 (256<<10) for mode 0 or 524288 (512<<10) for
        // mode 1; any other mode leaves just 1. With tracking off it stays 0.
        int track = feature;
        if (config.trackingEnabled) {
            track = feature + 1;
            if (config.trackingMode == 0) {
                track += 256 << 10;
            }

            if (config.trackingMode == 1) {
                track += 512 << 10;
            }
        }

        // Example: featureFlags 0, tracking mode 0, keyPointMode 0, performanceMode not 1,
        // shapeMode not 2, pose on, no size filter gives 262145.
        option |= track;
        if (config.keyPointMode == 1) {
            option |= 4;
        }

        if (config.performanceMode == 1 || config.shapeMode == 2) {
            option |= 8;
        }

        // Inverted: bit 32 marks pose disabled.
        if (!config.poseEnabled) {
            option |= 32;
        }

        if (config.maxSizeFaceOnly) {
            option |= 16;
        }
        return option;
    }

    /**
     * 检测图像的人脸信息
     *
     * @param frameParcel 输入帧
     * @return 人脸检测结果
     */
    public static List detectFaces(FrameInput frameParcel) throws RemoteException {
        // The native execute call fills this list in place; the caller gets new FaceResult
        // objects, not these.
        List<FaceInfo> faces = new ArrayList<>();

        try {
            // toJniFrame runs inside the try, so its IllegalArgumentException for a short byte
            // buffer surfaces as RemoteException.
            mlFaceJni.execute(toJniFrame(frameParcel), faces);
        } catch (RuntimeException e) {
            Logger.error("faceExecutor", "detect RuntimeException: " + e.getMessage());
            throw new RemoteException(e.getMessage());
        } catch (Exception e) {
            // A checked exception yields an empty list, which looks the same as a frame with no
            // faces.
            Logger.error("faceExecutor", "detect Exception: " + e.getMessage());
            return new ArrayList<>();
        }

        List<FaceResult> items = new ArrayList<>();

        for (int i = 0; i < faces.size(); i++) {
            FaceInfo tracedItem = faces.get(i);

            FaceResult faceItem = new FaceResult();
            // trackingId and id both take the native face id; these assignments share PointF and
            // list references with the FaceInfo rather than copying them.
            faceItem.trackingId = tracedItem.getFaceId();
            faceItem.id = tracedItem.getFaceId();
            faceItem.width = tracedItem.getWidth();
            faceItem.height = tracedItem.getHeight();
            faceItem.position = tracedItem.getPoint();
            faceItem.eulerX = tracedItem.getEulerX();
            faceItem.eulerY = tracedItem.getEulerY();
            faceItem.eulerZ = tracedItem.getEulerZ();
            faceItem.leftEye = tracedItem.getLeftEye();
            faceItem.rightEye = tracedItem.getRightEye();
            faceItem.smile = tracedItem.getSmile();
            faceItem.neutral = tracedItem.getNeutral();
            faceItem.angry = tracedItem.getAngry();
            faceItem.disgust = tracedItem.getDisgust();
            faceItem.fear = tracedItem.getFear();
            faceItem.sad = tracedItem.getSad();
            faceItem.surprise = tracedItem.getSurprise();
            faceItem.sunGlass = tracedItem.getSunGlass();
            faceItem.sex = tracedItem.getSex();
            faceItem.hats = tracedItem.getHats();
            faceItem.moustache = tracedItem.getMoustache();
            faceItem.age = tracedItem.getAge();
            faceItem.points = tracedItem.getPoints();
            faceItem.contours = tracedItem.getContours();
            faceItem.mouthOpen = tracedItem.getMouthOpen();
            faceItem.leftEyeOpen = tracedItem.getLeftEyeOpen();
            faceItem.rightEyeOpen = tracedItem.getRightEyeOpen();
            faceItem.outlines = tracedItem.getOutlines();
            faceItem.boundaryPoints = tracedItem.getBoundaryPoints();

            // getFaceContours never returns null, so a face without contours just skips the loop.
            // Each contour keeps the copied point array and also gets Point3 entries with z fixed
            // at 0.
            List<FaceContour> faceContours = tracedItem.getFaceContours();
            ArrayList<ContourResult> contourResults = new ArrayList<>();
            for (int j = 0; j < faceContours.size(); j++) {
                int index = faceContours.get(j).getIndex();
                PointF[] pointArray = faceContours.get(j).getPoints();
                ArrayList<Point3> contourPoints = new ArrayList<>();
                if (pointArray != null) {
                    for (int k = 0; k < pointArray.length; k++) {
                        PointF point = pointArray[k];
                        contourPoints.add(new Point3(point.x, point.y, 0.0F));
                    }
                }
                ContourResult contourResult = new ContourResult();
                contourResult.setIndex(index);
                contourResult.setPoints(contourPoints);
                contourResult.setPointArray(pointArray);
                contourResults.add(contourResult);
            }
            faceItem.faceContours = contourResults;

            // getLandmarks also never returns null; each landmark gets a Point3 with z = 0 while
            // its original PointF is kept alongside.
            List<FaceLandmark> landmarks = tracedItem.getLandmarks();
            ArrayList<LandmarkResult> landmarkResults = new ArrayList<>();
            for (int j = 0; j < landmarks.size(); j++) {
                int index = landmarks.get(j).getIndex();
                PointF point = landmarks.get(j).getLandmark();
                Point3 position = new Point3(point.x, point.y, 0.0F);
                LandmarkResult landmarkResult = new LandmarkResult();
                landmarkResult.position = position;
                landmarkResult.index = index;
                landmarkResult.point = point;
                landmarkResults.add(landmarkResult);
            }
            faceItem.landmarks = landmarkResults;
            items.add(faceItem);
        }
        return items;
    }

    /**
     * 释放模型资源
     */
    public static void releaseModel() throws RemoteException {
        try {
            // Unlike detectFaces, every unload failure is escalated as RemoteException.
            MLFaceJNI.unloadModel();
        } catch (RuntimeException e) {
            Logger.error("faceExecutor", "unload model failed " + e.getMessage());
            throw new RemoteException(e.getMessage());
        } catch (Exception e) {
            Logger.error("faceExecutor", "unload model failed " + e.getMessage());
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Takes a Bitmap when present, else raw bytes; size, rotation and format always come from the
     * FrameInput, not the bitmap, so they must match it.
     */
    public static JNIFrame toJniFrame(FrameInput frame) {
        int i;
        JNIFrame result = new JNIFrame();
        Bitmap bMap = frame.getBitmap();
        byte[] imgBytes;
        if (bMap != null) {
            int bmWidth = bMap.getWidth();
            int bmHeight = bMap.getHeight();
            int bmSize = bMap.getByteCount();
            int calcSize = bmWidth * bmHeight * 4;
            // A bitmap not at 4 bytes per pixel is first copied to ARGB_8888 so the calcSize
            // buffer and the 4-byte stride below hold.
            if (bmSize != calcSize) {
                Bitmap.Config targetConfig = Bitmap.Config.ARGB_8888;
                bMap = bMap.copy(targetConfig, false);
            }

            ByteBuffer imgByteBuffer = ByteBuffer.allocate(calcSize);
            bMap.copyPixelsToBuffer(imgByteBuffer);
            byte[] sourceArray = imgByteBuffer.array();
            imgBytes = new byte[bmWidth * bmHeight * 3];
            int targetIndex = 0;
            int sourceIndex = 0;

            // 每个像素取前三个字节，跳过第四个字节
            for (int i1 = 0; i1 < bmWidth; i1++) {
                for (int j1 = 0; j1 < bmHeight; j1++) {
                    imgBytes[targetIndex++] = sourceArray[sourceIndex++];
                    imgBytes[targetIndex++] = sourceArray[sourceIndex++];
                    imgBytes[targetIndex++] = sourceArray[sourceIndex++];
                    sourceIndex++;
                }
            }

            result.setData(imgBytes);
        } else {
            imgBytes = frame.getBytes();
            i = frame.getWidth();
            // Raw bytes must hold at least width*height*3/2 bytes, rounded down; 640x480 needs
            // 460800.
            if (imgBytes.length < i * frame.getHeight() * 3 / 2) {
                throw new IllegalArgumentException("ByteBuffer length is not valid");
            }

            result.setData(frame.getBytes());
        }

        result.setFrameId(frame.getFrameId());
        result.setRotation(frame.getRotation());
        result.setQuadrant(frame.getQuadrant());
        result.setTimestamp(frame.getTimestamp());
        result.setWidth(frame.getWidth());
        result.setHeight(frame.getHeight());
        result.setFormat(frame.getFormat());
        return result;
    }
}
