package com.cj.lib.app.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 动态加载 so: 把补丁中适合本机 ABI 的 so 拷到私有目录, 再把该目录加入 ClassLoader 的 native 库搜索路径.
 */
public class LibraryLoader {

    private static final String TAG = "LibraryLoader";

    private LibraryLoader() {
    }

    /**
     * Copies the .so files for the device's preferred ABI from the unpacked patch into abiDir.
     * The patch may hold them in "abi/", "lib/abi/" or directly at its top level. Returns false
     * when no file was copied or a copy failed.
     */
    public static boolean installNativeLibraryAbi(File patchDir, File abiDir) {
        if (patchDir == null || !patchDir.isDirectory() || abiDir == null) {
            return false;
        }
        if (!abiDir.exists() && !abiDir.mkdirs()) {
            return false;
        }
        File sourceDir = findAbiDir(patchDir);
        File[] files = sourceDir.listFiles();
        if (files == null) {
            return false;
        }
        int copied = 0;
        try {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".so")) {
                    copyFile(file, new File(abiDir, file.getName()));
                    copied++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        Log.d(TAG, "installNativeLibraryAbi: " + copied + " files from " + sourceDir);
        return copied > 0;
    }

    private static File findAbiDir(File patchDir) {
        for (String abi : supportedAbis()) {
            File dir = new File(patchDir, abi);
            if (dir.isDirectory()) {
                return dir;
            }
            dir = new File(new File(patchDir, "lib"), abi);
            if (dir.isDirectory()) {
                return dir;
            }
        }
        return patchDir;
    }

    @SuppressWarnings("deprecation")
    private static String[] supportedAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS != null) {
            return Build.SUPPORTED_ABIS;
        }
        return new String[]{Build.CPU_ABI, Build.CPU_ABI2};
    }

    private static void copyFile(File from, File to) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Puts abiDir first in the native library search path of the app's class loader, so that
     * System.loadLibrary finds the patched libraries. Any failure is logged and gives false.
     */
    public static boolean installNativeLibraryPathWithoutException(Context context, File abiDir) {
        try {
            installNativeLibraryPath(context.getClassLoader(), abiDir);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "installNativeLibraryPath failed: " + e);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static void installNativeLibraryPath(ClassLoader classLoader, File abiDir) throws Exception {
        Object pathList = findField(classLoader, "pathList").get(classLoader);
        Field dirsField = findField(pathList, "nativeLibraryDirectories");
        Object dirs = dirsField.get(pathList);

        if (dirs instanceof File[]) {
            // Before API 23 the directories are a plain File[].
            File[] old = (File[]) dirs;
            List<File> newDirs = new ArrayList<>();
            newDirs.add(abiDir);
            for (File dir : old) {
                if (!abiDir.equals(dir)) {
                    newDirs.add(dir);
                }
            }
            dirsField.set(pathList, newDirs.toArray(new File[newDirs.size()]));
            return;
        }

        List<File> libDirs = (List<File>) dirs;
        libDirs.remove(abiDir);
        libDirs.add(0, abiDir);
        List<File> allDirs = new ArrayList<>(libDirs);
        Collection<File> systemDirs = (Collection<File>) findField(pathList, "systemNativeLibraryDirectories").get(pathList);
        if (systemDirs != null) {
            allDirs.addAll(systemDirs);
        }
        Object elements;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Method make = findMethod(pathList, "makePathElements", List.class);
            elements = make.invoke(null, allDirs);
        } else {
            Method make = findMethod(pathList, "makePathElements", List.class, File.class, List.class);
            elements = make.invoke(null, allDirs, null, new ArrayList<IOException>());
        }
        Field elementsField = findField(pathList, "nativeLibraryPathElements");
        if (!elementsField.getType().isInstance(elements) && elements != null) {
            Object typed = Array.newInstance(elementsField.getType().getComponentType(), Array.getLength(elements));
            System.arraycopy(elements, 0, typed, 0, Array.getLength(elements));
            elements = typed;
        }
        elementsField.set(pathList, elements);
    }

    private static Field findField(Object instance, String name) throws NoSuchFieldException {
        for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name + " in " + instance.getClass());
    }

    private static Method findMethod(Object instance, String name, Class<?>... types) throws NoSuchMethodException {
        for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Method method = clazz.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name + " in " + instance.getClass());
    }
}
