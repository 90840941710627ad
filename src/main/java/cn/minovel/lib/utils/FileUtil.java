/*
 * Converts between files and byte arrays. fileToByte reads a whole file in 4 KB chunks and lets
 * IOException reach the caller. byteToFile writes an array to a path, creating the parent
 * directories first, and reports failure by logging and returning null.
 */
package cn.minovel.lib.utils;

import cn.minovel.lib.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写工具
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * 逻辑描述: 读取文件全部内容
     */
    public static byte[] fileToByte(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 at end of file; only the len bytes actually read are copied, so a
            // short final chunk adds no stale buffer bytes.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * 逻辑描述: 把数据写入文件(会创建上级目录), 失败返回 null
     */
    public static File byteToFile(byte[] data, String filePath) {
        if (data == null || filePath == null) {
            return null;
        }
        File file = new File(filePath);
        OutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // If the directories can't be created, opening the stream below throws
                // FileNotFoundException, an IOException, so the method returns null.
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            out.write(data);
            // The return value is fixed before finally closes the stream; a failing close is only
            // logged, so the file is still returned.
            return file;
        } catch (IOException e) {
            Logger.e(TAG, "byteToFile exception", e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.e(TAG, "byteToFile close exception", e);
                }
            }
        }
    }
}
