/*
 * Static entry point of the SDK. initialize checks the CPU, sets up EditorHelper paths, logging,
 * the editor, the recorder and the image-reader native code, and marks the SDK ready only after
 * all of them succeed. It also keeps process-wide registries that other code in this package
 * reads: MV packages unpacked from zip files, font paths with cached Typefaces, and custom filter
 * JSON paths keyed by ids that start at 111. None of these registries is synchronized.
 */
package com.rd.vecore;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.SparseArray;

import com.rd.ireader.ExImageReader;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.CpuInfoReader;
import com.rd.lib.utils.FileUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.RecorderCore;
import com.rd.vecore.exception.InitializeException;
import com.rd.vecore.models.MVInfo;
import com.rd.vecore.models.internal.MVConfig;
import com.rd.vecore.models.internal.MVConfigParser;
import com.rd.vecore.models.internal.MVInfoImpl;
import com.rd.vecore.models.mv.MvInfo;
import com.rd.vecore.utils.editor.EditorHelper;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.utils.EditorUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * RdVECore sdk 入口<br>
 * 要使用SDK，必须要先初始化SDK，RdVECore.initialize
 * <p>
 * e.g:
 *
 * <pre>
 * RdVECore.initialize
 *    (
 *      Context ctx,
 *      String privateDir,
 *      String appKey,
 *      String appSecret,
 *      boolean isDebug
 *    );
 * </pre>
 */
public final class RdVECore {

    /* 默认的MV ID */
    public static final int DEFAULT_MV_ID = 0;

    /**
     * Set true only as the last step of a successful initialize; recycle leaves it unchanged.
     */
    private static boolean m_bInited;
    private static String logTag = "rdVECore";
    private static String engineVersion = "1.0";
    /**
     * Stays false until initialize runs on an ARM CPU.
     */
    private static boolean cpuSupported = false;

    /**
     * Maps a font name to its .ttf path; filled by registerTTF.
     */
    private static HashMap<String, String> ttfPaths = null;
    /**
     * Typeface cache keyed by file path, filled lazily by getTTFace.
     */
    private static HashMap<String, Typeface> ttfFaces = null;
    /* Video 编辑器软解码标志 */
    public static boolean mForceSWDecoder = false;
    /* 用来保存注册的MV */
    private static ArrayList<MVInfoImpl> mvList;

    static {
        // mvList is assigned only here, so it is non-null in every method below.
        ttfPaths = new HashMap<String, String>();
        ttfFaces = new HashMap<String, Typeface>();
        mForceSWDecoder = false;
        mvList = new ArrayList<MVInfoImpl>();

    }

    // 特色滤镜
    private static SparseArray<String> customFilterPaths = new SparseArray<String>();
    /**
     * Maps the hashCode of a filter path string to its id, the reverse of customFilterPaths, so
     * registering the same path again returns the same id.
     */
    private static SparseArray<Integer> customFilterIds = new SparseArray<Integer>();

    /**
     * 获取初始化状态
     *
     * @return 已经初始化返回true,反之false
     */
    public static boolean isInitialized() {
        return m_bInited;
    }

    /**
     * 初始化RdVECore功能<br>
     * <li> 要使用RdVECore sdk，必须要先初始化SDK
     * <li> 判断是否初始化，RdVECore.isInitialized
     *
     * @param context    上下文环境
     * @param privateDir 私有目录
     * @param appKey     申请的AppKey
     * @param appSecret  申请的AppSecret
     * @param isDebug    调试开关
     */
    public static void initialize(Context context, String privateDir, String appKey, String appSecret,
                                  boolean isDebug) throws InitializeException {
        // Same as the six-argument form, with software decoding not forced.
        initialize(context, privateDir, appKey, appSecret, isDebug, false);
    }

    /**
     * @param context        上下文环境
     * @param privateDir     私有目录
     * @param appKey         申请的AppKey
     * @param appSecret      申请的AppSecret
     * @param isDebug        调试开关
     * @param forceSWDecoder 强制启用软解
     * @throws InitializeException
     */
    public static void initialize(Context context, String privateDir, String appKey, String appSecret,
                                  boolean isDebug, boolean forceSWDecoder) throws InitializeException {
        try {
            // CPU info is read before the architecture check. On a non-ARM CPU the method returns
            // normally, without an exception, and the SDK stays uninitialized.
            CpuInfoReader.readCpuAllInfo();
            // 初始化资源
            CoreUtils.init(context.getApplicationContext());
            if (!CpuInfoReader.isARMCPU()) {
                cpuSupported = false;
                LogUtil.w("Not supported cpu architecture");
            } else {
                cpuSupported = true;
                // 获取是否被初始化过
                if (RdVECore.isInitialized()) {
                    LogUtil.w("RdVECore be initialized.................");
                    return;
                }

                // Key and secret are checked before any editor or recorder setup starts.
                if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
                    throw new InitializeException("RdVECore,initialize appKey or appSecret is null");
                }
                // EditorHelper goes first because the calls below read its temp and log paths.
                EditorHelper.init(context, privateDir);

                // 基础库设置
                RecorderCore.setDebugable(isDebug);
                LogUtil.enableDebug(isDebug);
                LogUtil.setTag(logTag);

                EditorUtils.initialize(context, isDebug, EditorHelper.getTempPath());
                RecorderCore.initialize(context, appKey, appSecret, EditorHelper
                        .getFileLogPath2());
                EnhanceVideoEditor.initialize(context, context.getPackageName(), engineVersion,
                        context.getPackageName(), "");
                // ExImageReader native setup runs only when CoreUtils.hasKitKat reports KitKat or
                // later.
                if (CoreUtils.hasKitKat()) {
                    ExImageReader.native_init();
                }
                // 初始化变量值
                clearMvList();
                ttfPaths.clear();
                ttfFaces.clear();
                mForceSWDecoder = forceSWDecoder;
                // Set last, so an exception in any earlier step leaves the SDK uninitialized and a
                // later call retries the whole sequence.
                m_bInited = true;
            }

        } catch (UnsatisfiedLinkError ule) {
            // A missing or unloadable native library surfaces as InitializeException, with the
            // link error as its cause.
            throw new InitializeException("Library .so load failed.", ule);
        } catch (Exception e) {
            throw new InitializeException(e);
        }
    }

    static List<MediaObject> getMediaObjects(MVConfig infoMV, boolean ignoreMV) {
        // Returns null when the MV is to be ignored or no config was found.
        if (!ignoreMV) {
            if (infoMV != null) {
                return infoMV.getMediaObjects();
            }
        }
        return null;
    }

    static MVConfig findMvById(int id) {
        MVConfig ret = null;
        // The default id 0 is never searched and always yields null; other ids are found by a
        // linear scan that stops at the first match.
        if (id != DEFAULT_MV_ID && mvList != null) {
            int size = mvList.size();
            MVInfoImpl mv = null;
            boolean isFind = false;
            for (int i = 0; i < size; i++) {
                mv = mvList.get(i);
                if (mv.getId() == id) {
                    isFind = true;
                    break;
                }
            }
            // isFind is needed because mv still holds the last entry when nothing matched.
            if (isFind && mv != null)
                ret = mv.getConfig();
        }
        return ret;
    }

    static MvInfo getMvInfo(int id) {
        MVConfig config = findMvById(id);
        // Wraps the config in a new MvInfo on each call, or returns null for an unknown id.
        return config == null ? null : new MvInfo(config);
    }

    /**
     * 释放RdVECore资源
     */
    public static void recycle() {
        // 清理MV资源
        clearMvList();

        // 清理字体缓存
        ttfPaths.clear();
        // Fonts must be registered again after this; m_bInited and custom filters are left as they
        // are.
        ttfFaces.clear();
        if (isInitialized()) {
            // The subtitle cache belongs to EditorHelper, which only initialize sets up, hence the
            // guard.
            EditorHelper.clearSubtitleCache();
        }
    }

    /**
     * 供内部调用，清理Mv集合
     */
    private static void clearMvList() {
        if (mvList != null)
            mvList.clear();
    }

    /**
     * 注册MV到引擎中(也会解压到固定的目录中)<br>
     * 当需要MV的绘制或者合成及预览，某个MV需要使用，则需要将MV注册引擎使用
     *
     * @param zipPath MV包文件路径（e.g:/sdcard/mv/h7.zip）
     * @return 注册成功的MV信息
     * @throws IOException
     * @throws JSONException
     */
    public static MVInfo registerMV(String zipPath) throws JSONException, IOException {
        MVInfoImpl mInfo = null;
        if (!TextUtils.isEmpty(zipPath)) {
            // The unpack folder is named after the hashCode of the path, so the same zip path
            // always maps to the same folder under the media directory.
            String zipHash = Integer.toString(zipPath.hashCode());
            //mv路径
            String mvDesFolder = EditorHelper.getMediaDirectory() + "/" + zipHash;
            //检测是否有直接解压文件夹内容
            File mvFolder = new File(mvDesFolder);
            String mvPath = null;
            boolean checkResult = false;
            // The existing folder is reused only when EditorHelper.isCachedAfter accepts both the
            // folder's modification time and that of its first entry; otherwise the zip is
            // unpacked again.
            if (mvFolder != null && mvFolder.isDirectory()) {
                checkResult = EditorHelper.isCachedAfter(zipHash, mvFolder.lastModified());
                if (checkResult) {
                    File[] files = mvFolder.listFiles();
                    if (files != null) {
                        // On a cache hit, the first listed entry is taken as the MV directory.
                        mvPath = files[0].getAbsolutePath();
                        checkResult = EditorHelper.isCachedAfter(zipHash, files[0].lastModified());
                    }
                }
            }
            if (checkResult) {
                if (!TextUtils.isEmpty(mvPath)) {
                    mInfo = new MVInfoImpl();
                    mInfo.setPath(mvPath);
                    MVConfig newinfo = new MVConfig();
                    MVConfigParser.getInstance().readConfig(newinfo, mInfo, mInfo.getPath());
                }
            } else {
                // 删除旧文件
                FileUtils.deleteAll(mvFolder);
                // 开始解压文件
                FileUtils.unzip(zipPath, mvFolder.getAbsolutePath());
                // After a fresh unzip, every subdirectory is parsed and the marker is renewed for
                // each one, so mInfo ends up describing the last directory in listing order.
                File[] files = mvFolder.listFiles();
                if (mvFolder != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isDirectory()) {
                            // 载入配置文件
                            mInfo = new MVInfoImpl();
                            mInfo.setPath(files[i].getAbsolutePath());
                            MVConfig newinfo = new MVConfig();
                            MVConfigParser.getInstance().readConfig(newinfo, mInfo, mInfo.getPath());
                            // 生成文件无异常，保存文件,标志成功
                            EditorHelper.markNow(zipHash);
                        }
                    }
                }
            }
        }
        // Both paths end here. A fresh MVConfig is loaded from the MV directory, and its id is
        // derived from the hashCode of that directory's path.
        if (mInfo != null) {
            // 重新构建配置
            MVConfig newinfo = new MVConfig();
            newinfo.setPath(mInfo.getPath());
            newinfo.setId((long) newinfo.getPath().hashCode());
            newinfo.setName(mInfo.getName());
            MVConfigParser.getInstance().loadConfig(newinfo, newinfo.getPath());
            MVConfig mvInfo = mInfo.getConfig();
            if (mvInfo != null) {
                // The fade values of the config currently held by mInfo are divided by 1000 into
                // seconds, so 800 becomes 0.8.
                mInfo.setFadeIn(mvInfo.getFadeIn() / 1000f);
                mInfo.setFadeOut(mvInfo.getFadeOut() / 1000f);
            }
            mInfo.setConfig(newinfo);
            // 加入mvList
            if (mInfo != null && mvList != null) {
                // 检查ID是否存在
                if (findMvById(mInfo.getId()) == null) {
                    mvList.add(mInfo);
                }

            }

        }
        // Returns null when zipPath is empty or no MV directory was found.
        return mInfo;
    }

    /**
     * 注册TTF字体
     *
     * @param userDefinedFontName 用户自定义字体名称
     * @param fontFilePath        字体(.ttf)文件绝对路径
     */
    public static void registerTTF(String userDefinedFontName, String fontFilePath) throws IOException {
        if (!TextUtils.isEmpty(userDefinedFontName) && !TextUtils.isEmpty(fontFilePath)) {
            File file = new File(fontFilePath);
            // A missing or empty file is silently ignored; a name registered again is overwritten
            // with the new path.
            if (file.exists() && file.length() > 0) {
                ttfPaths.put(userDefinedFontName, fontFilePath);
            }
        }
    }

    /**
     * 获取字体文件路径
     *
     * @param fontName 字体名称.
     * @return 对应的ttf字体文字路径.
     */
    public static String getTTF(String fontName) {
        // Returns null for a name that was never registered.
        return ttfPaths.containsKey(fontName) ? ttfPaths.get(fontName) : null;
    }

    /**
     * 获取字体
     *
     * @param fontName 字体文件路径
     * @return 对应字体的Typeface类型
     */
    public static Typeface getTTFace(String fontName) {
        Typeface result = null;
        // The argument is used as a file path. A Typeface is created once per path and then
        // cached. A missing file yields null and is not cached, so it is checked again on the next
        // call.
        if (!ttfFaces.containsKey(fontName)) {
            if (!TextUtils.isEmpty(fontName)) {
                File fFile = new File(fontName);
                if (fFile.exists()) {
                    ttfFaces.put(fontName, Typeface.createFromFile(fontName));
                    result = ttfFaces.get(fontName);
                }
            }
        } else {
            result = ttfFaces.get(fontName);
        }
        return result;
    }

    /**
     * 返回保存custom filter path列表
     *
     * @return custom filter path列表
     */
    static SparseArray<String> getCustomFilterPaths() {
        return customFilterPaths;
    }

    /**
     * 注册自定义特效, 支持asset目录下的文件， format: asset://[path]
     *
     * @param filterjson : 特效的json文件路径
     * @return 返回特效的Id号, -1表示失败
     */
    public static int registerCustomFilter(Context context, String filterjson) {
        InputStream ins = null;
        try {
            if (TextUtils.isEmpty(filterjson))
                return -1;

            // A path registered earlier returns its existing id without opening the file; lookup
            // uses the hashCode of the string.
            if (customFilterIds.get(filterjson.hashCode()) != null) {
                return customFilterIds.get(filterjson.hashCode());
            }

            // 从asset中读取
            if (filterjson.startsWith("asset://") && context != null) {
                String filePath;
                if (filterjson.startsWith("asset:///")) {
                    filePath = filterjson.replace("asset:///","");

                } else {
                    filePath = filterjson.replace("asset://","");
                }
                ins = context.getAssets().open(filePath);
            } else {
                ins = new FileInputStream(filterjson);
            }

            // 文件为空时返回-1
            if (ins != null && ins.available() > 0) {
                int size = customFilterPaths.size();
                // SparseArray keeps its keys sorted, so the new id is one above the largest: the
                // first is 111, then 112. After the largest id is removed, that value is issued
                // again.
                int id = size == 0 ? 111 : customFilterPaths.keyAt(size - 1) + 1;
                customFilterPaths.put(id, filterjson);
                customFilterIds.put(filterjson.hashCode(), id);
                return id;
            } else {
                return -1;
            }
        } catch (FileNotFoundException e) {
            return -1;
        } catch (IOException e) {
            return -1;
        } finally {
            // The stream is closed on every exit, including the early returns; errors from close
            // are ignored.
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 解除特效
     *
     * @param effectId : 特效的Id
     * @return 返回解除特效的结果
     */
    public static boolean unregisterCustomFilter(int effectId) {
        // Ids below 111 are never issued, so they are rejected before any lookup.
        if (effectId < 111 || customFilterPaths.get(effectId) == null)
            return false;

        String filePath = customFilterPaths.get(effectId);
        customFilterPaths.remove(effectId);
        // Both maps are updated, so the same path can be registered again later and receive a new
        // id.
        customFilterIds.remove(filePath.hashCode());
        return true;
    }

    /**
     * 解除全部特效
     *
     * @return 返回解除特效的结果
     */
    public static boolean unregisterAllCustomFilters() {
        // Always returns true; ids issued afterwards start again at 111.
        customFilterPaths.clear();
        customFilterIds.clear();

        return true;
    }

    /**
     * 取得 RdVECore sdk 版本号字符串信息
     *
     * @return string 比如：1.0.1310623(RC)
     */
    public static String getVersion() {
        return "1.0.1310623(RC)";
    }

    /**
     * 取得 RdVECore sdk 版本号
     *
     * @return 版本号
     */
    public static int getVersionCode() {
        return 13;
    }

    /**
     * 获取是否支持当前cpu架构
     *
     * @return 是否支持
     */
    public static boolean isSupportCPUArch() {
        // Reflects only the last initialize call and is false before any call.
        return cpuSupported;
    }
}
