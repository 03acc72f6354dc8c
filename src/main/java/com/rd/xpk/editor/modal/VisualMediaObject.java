/*
 * Base for media items that have a picture. It stores display, clip, rotation, animation, filter,
 * quad and background settings in the native object through the inherited native_setData,
 * native_setArrayData and flag methods, often packing several fields into one 64-bit value.
 * Filters are built by addFilterType, which appends a type and six scaled FilterParams values to
 * the filter array, and by addFilterTypeFinished, which appends filter type 65544 once the quad
 * list has entries; setFilterType runs both, and applyOutputRectangle runs the second again. The
 * layout mode is also kept in a Java field, so it can be written to a Parcel and recomputed by
 * ensureLayoutMode after the clip changes.
 */
package com.rd.xpk.editor.modal;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.text.TextUtils;

import com.rd.xpk.editor.EnhanceVideoEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 有画面对象抽象类
 */
public abstract class VisualMediaObject extends MediaObject implements
		OutputRectTarget, AspectSource {
	/**
	 * Java-side record of the filter types written to the filter array, in write order;
	 * addFilterTypeFinished checks its last entry so that it doesn't append type 65544 twice.
	 */
	private List<Integer> filterTypes = new ArrayList<Integer>();
	/**
	 * 滤镜效果号 ID设置为disable
	 */
	protected final long EP_FLAG_FILTER_DISABLE = 0x01;

	protected static final int PROC_ID_EXTRA_BASE = 64 * 1024;
	/**
	 * 音频静默
	 */
	protected static final long EP_FLAG_AUDIO_MUTE = 0x08;
	/**
	 * 循环
	 */
	protected static final long EP_FLAG_REPEAT = 0x10;
	/**
	 * 是否设置为强制软件
	 */
	protected static final long EP_FLAG_FORCE_SW = 0x20;
	/**
	 * 预加载模式
	 */
	protected static final long EP_FLAG_PRELOADING = 0x40;
	/**
	 * 是否可见
	 */
	protected static final long EP_FLAG_VISIBILITY = 0x80;

	protected final long EP_FLAG_SINGLE_SLIDE_GROUP = 0x04;
	/**
	 * 智能淡入淡出
	 */
	protected static final long EP_FLAG_SMART_FADEINOUT = 0x100;
	/**
	 * 背景是否可见
	 */
	protected static final long EP_FLAG_BACKGROUND_VISIABLE = 0x200;
	
	protected static final int EP_INDEX_LAYOUT_MODE = 1;
	protected static final int EP_INDEX_GRAY_COLOR_RANGE = 2;// 灰度范围
	protected static final int EP_INDEX_GRAY_CLIP = 3;// 灰度剪切范围
	protected static final int EP_INDEX_BACKGROUND_FILTER_CONFIG = 4;
	protected static final int EP_INDEX_MAX = 4;
	/**
	 * Starts at 2, so the base constructor pushes 2 to the native layout property;
	 * ensureLayoutMode later picks 1 or 2, and getDisAspectRatio treats 0 as meaning the show
	 * rectangle is used.
	 */
	private int layoutMode = 2;
	protected static final int MO_ARRAY_INDEX_FILTER_PARAMS = 7;// 滤镜参数
	protected static final int BYTES_INDEX_FILTER_SOURCE_PATH = 201;// 滤镜文件路径

	/**
	 * Named filter values and file paths, turned by toNativeValues into a fixed array of six longs
	 * for each filter entry.
	 */
	public static class FilterParams {
		public static final String KEY_SATURATION = "saturation";
		public static final String KEY_CONTRAST = "contrast";
		public static final String KEY_BRIGHTNESS = "brightness";
		public static final String KEY_EXPOSURE = "exposure";
		public static final String KEY_WHITEBLANCE = "whiteblance";
		public static final String KEY_DEFAULT_OR_SHARPEN = "sharpen_default";
		public static final String KEY_PATH_ACV = "acvfitlerpath";
		public static final String KEY_PATH_LOOKUP = "lookupfilterpath";
		public static final float DEFAULT_BRIGHTNESS_VALUE = 0;
		public static final float DEFAULT_CONTRAST_VALUE = 1;
		public static final float DEFAULT_EXPOSURE_VALUE = 0;
		public static final float DEFAULT_SATURATION_VALUE = 1;
		public static final float DEFAULT_WHITEBLANCE_VALUE = 0;
		public static final float DEFAULT_SHARPEN_VALUE = 0;
		private HashMap<String, Float> floatParams = new HashMap<String, Float>();
		private HashMap<String, String> stringParams = new HashMap<String, String>();
		/**
		 * Each float is multiplied by this before truncation to long, so a brightness of 0.5 is
		 * sent as 5000.
		 */
		private final float scale = 10000.0f;

		public FilterParams() {
			values = new long[6];
		}

		/**
		 * Copies only the two maps; the copy gets its own values array.
		 */
		public FilterParams(FilterParams other) {
			this();
			this.floatParams.putAll(other.floatParams);
			this.stringParams.putAll(other.stringParams);
		}

		public FilterParams put(String key, float value) {
			floatParams.put(key, value);
			return this;
		}

		public FilterParams put(String key, String value) {
			stringParams.put(key, value);
			return this;
		}

		/**
		 * Returns negative infinity for a missing key, so a plain > 0 check treats the key as
		 * absent.
		 */
		private float getFloat(String key) {
			if (floatParams.containsKey(key)) {
				return floatParams.get(key);
			}
			return Float.NEGATIVE_INFINITY;
		}

		/**
		 * A missing value, or one outside [minimal, maximal], falls back to defaultValue; for
		 * example, brightness 3 with range -1..1 sends the default 0. A NaN passes both
		 * comparisons and truncates to 0.
		 */
		private long getScaled(String key, float defaultValue, float minimal,
				float maximal, float scale) {
			float result = defaultValue;
			if (floatParams.containsKey(key)) {
				float value = floatParams.get(key);
				if (!(value < minimal) && !(value > maximal)) {
					result = value;
				}
			}
			return (long) (result * scale);
		}

		/**
		 * 返回ACV或lookup滤镜文件路径，优先ACV
		 */
		private String getFilterPath() {
			String result = null;
			if (stringParams.containsKey(KEY_PATH_ACV)) {
				result = stringParams.get(KEY_PATH_ACV);
			} else if (stringParams.containsKey(KEY_PATH_LOOKUP)) {
				result = stringParams.get(KEY_PATH_LOOKUP);
			}
			return result;
		}

		/**
		 * Reused by every toNativeValues call, so the returned array is overwritten by the next
		 * call on the same object.
		 */
		private long[] values;

		/**
		 * The order is fixed: sharpen, brightness, contrast, exposure, saturation, white balance,
		 * each checked against its own range before scaling.
		 */
		private long[] toNativeValues() {
			values[0] = getScaled(KEY_DEFAULT_OR_SHARPEN,
					DEFAULT_SHARPEN_VALUE, 0, 1, scale);
			values[1] = getScaled(KEY_BRIGHTNESS, DEFAULT_BRIGHTNESS_VALUE, -1,
					1, scale);
			values[2] = getScaled(KEY_CONTRAST, DEFAULT_CONTRAST_VALUE, 0, 4,
					scale);
			values[3] = getScaled(KEY_EXPOSURE, DEFAULT_EXPOSURE_VALUE, -10,
					10, scale);
			values[4] = getScaled(KEY_SATURATION, DEFAULT_SATURATION_VALUE, 0,
					2, scale);
			values[5] = getScaled(KEY_WHITEBLANCE, DEFAULT_WHITEBLANCE_VALUE,
					0, 1, scale);
			return values;
		}

		public FilterParams reset() {
			floatParams.clear();
			stringParams.clear();
			return this;
		}
	}

	/**
	 * The background-visible flag is set before applyDefaultBackgroundFilter because
	 * setBackgroundFilterType does nothing without it; setLayoutMode(getLayoutMode()) pushes the
	 * field default of 2 to the native property.
	 */
	public VisualMediaObject() {
		setMediaFilePath(null);
		setVisibility(true);
		setLayoutMode(getLayoutMode());
		setShowAngle(0, 0);
		setFilterDisable(false);
		setExternalProperty(EP_INDEX_GRAY_COLOR_RANGE, 0);
		setExternalProperty(EP_INDEX_GRAY_CLIP, 0);
		setExternalProperty(EP_INDEX_BACKGROUND_FILTER_CONFIG, 0);
		setBackgroundVisiable(true);
		applyDefaultBackgroundFilter();
	}

	public VisualMediaObject(MediaObject copy) {
		super(copy);
		// Keeps the layout mode of a visual copy; other sources get this object's default.
		setLayoutMode(copy instanceof VisualMediaObject ? ((VisualMediaObject) copy)
				.getLayoutMode() : getLayoutMode());
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// Must match writeToParcel, which writes layoutMode last, after the superclass fields.
		setLayoutMode(in.readInt());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(layoutMode);
	}

	/**
	 * 设置是否禁用滤镜
	 * 
	 * @param disable
	 */
	public void setFilterDisable(boolean disable) {
		if (disable) {
			appendFlag(EP_FLAG_FILTER_DISABLE);
		} else {
			removeFlag(EP_FLAG_FILTER_DISABLE);
		}
	}

	private int addFilterInternal(int type, FilterParams params, boolean clear) {
		return addFilterInternal(type, params, clear, false);
	}

	/**
	 * Writes one filter entry: the type (a negative type becomes 0) followed by the six values of
	 * params, and sets the filter's file path when params holds one. With clear, the array and
	 * filterTypes are emptied first. A type below 256 then writes only the six values, with no
	 * type. A type of 256 or more first writes a complete type-0 entry and returns 0 instead of
	 * type. When sharpen is positive and slient is false, a type-65543 entry follows.
	 */
	private int addFilterInternal(int type, FilterParams params, boolean clear,
			boolean slient) {
		int result = type;
		int pathType = type;
		boolean addType = true;
		if (clear) {
			filterTypes.clear();
			native_removeArrayData(MO_ARRAY_INDEX_FILTER_PARAMS);
			if (type < 256) {
				// 只写入参数，不写入类型
				addType = false;
			} else {
				addFilterInternal(0, params, true, slient);
				result = 0;
			}
		}
		if (addType) {
			if (type < 0) {
				type = 0;
			}
			native_setArrayData(MO_ARRAY_INDEX_FILTER_PARAMS, -1, (long) type);
			filterTypes.add(type);
			pathType = type;
		}
		if (null == params) {
			params = new FilterParams();
		}
		final String path = params.getFilterPath();
		// The path is stored per filter type, even for an entry written without a type, where
		// pathType is the type as passed.
		if (!TextUtils.isEmpty(path)) {
			setFilterMediaFilePath(pathType, path);
		}
		for (long p : params.toNativeValues()) {
			native_setArrayData(MO_ARRAY_INDEX_FILTER_PARAMS, -1, p);
		}
		// The sharpen entry is written while sharpen is still positive, and only then is the key
		// zeroed in the caller's params object. In the clear case with type >= 256, the nested
		// type-0 call has already done this, so the outer call adds no second sharpen entry.
		if (!slient && (params.getFloat(FilterParams.KEY_DEFAULT_OR_SHARPEN) > 0)) {
			// 锐化
			addFilterInternal(65543, params, false, true);
			params.put(FilterParams.KEY_DEFAULT_OR_SHARPEN, 0);
		}
		return result;
	}

	/**
	 * 增加滤镜效果
	 * 
	 * @param type
	 *            滤镜类型
	 * @param params
	 *            滤镜参数表.
	 */
	public void addFilterType(int type, final FilterParams params) {
		addFilterType(type, params, false);
	}

	/**
	 * 增加滤镜效果
	 * 
	 * @param type
	 * @param params
	 * @param cleanOld
	 *            是否清除以前的滤镜
	 */
	public void addFilterType(int type, final FilterParams params,
			boolean cleanOld) {
		// When filters are disabled, type 0 is written instead. The returned type is 0 whenever
		// cleanOld is true and type is 256 or more.
		type = addFilterInternal(isFitlerDisabled() ? 0
				: type, params, cleanOld);
		long value = native_getLong(EP_INDEX_BACKGROUND_FILTER_CONFIG) & 0;
		// With cleanOld, the low part of the slot receives the type just written; otherwise it
		// gets the type getFilterType already reports.
		native_setData(EP_INDEX_BACKGROUND_FILTER_CONFIG,
				(cleanOld ? type : getFilterType()) | value);
		if (cleanOld) {
			// Inserted at the front because addFilterInternal emptied the list when cleanOld was
			// true.
			filterTypes.add(0, getFilterType());
		}
	}

	/**
	 * Call this when basic edits are finished
	 */
	public void addFilterTypeFinished() {
		// Acts only when the quad list (array 5) holds entries. If the filter array is empty, type
		// 65544 is written as a fresh filter set; if filters exist and the last recorded type
		// isn't 65544, it is appended. Repeat calls therefore add it once, and nothing happens
		// when the array has data but filterTypes is empty.
		if (native_getArrayDataSize(5) > 0) {
			final boolean cleanOld = native_getArrayDataSize(MO_ARRAY_INDEX_FILTER_PARAMS) <= 0;
			if (cleanOld
					|| ((filterTypes.size() > 0) && (filterTypes
								.get(filterTypes.size() - 1) != 65544))) {
				addFilterType(65544,
						null, cleanOld);
			}
		}
	}

	/**
	 * 设置变换矩阵
	 * 
	 * @param quard
	 *            目标顶点矩阵. null意味着没有效果
	 * @param timeline
	 */
	public void addShowQuad2AndTime(QuadCorners quard, int timeline) {
		addShowQuad2AndTime(quard, timeline, 0);
	}

	/**
	 * 设置变换矩阵
	 * 
	 * @param quard
	 *            目标顶点矩阵. null意味着没有效果
	 * @param timeline
	 * @param durationMs
	 *            默认为0
	 */
	public void addShowQuad2AndTime(QuadCorners quard, int timeline,
			int durationMs) {
		// Always appends two values, top then bottom, so array 5 stays in pairs; a null quad or a
		// packing failure writes 0 in place of the missing value.
		if (null != quard) {
			try {
				native_setArrayData(5, -1,
						quard.getTopRange());
			} catch (Exception e) {
				native_setArrayData(5, -1, 0);
			}
			try {
				native_setArrayData(5, -1,
						quard.getButtomRange());
			} catch (Exception e) {
				native_setArrayData(5, -1, 0);
			}
		} else {
			native_setArrayData(5, -1, 0);
			native_setArrayData(5, -1, 0);
		}
		// A negative timeline adds no time entry, which setShowQuad2 relies on; the check also
		// keeps a negative int from sign-extending into the duration bits. Example: timeline 1000
		// with durationMs 500 gives (500 << 32) | 1000.
		if (timeline >= 0) {
			long timelineInterval = ((long) durationMs << 32) | timeline;
			native_setArrayData(6, -1, timelineInterval);
		}
	}

	public boolean removeShowQuad2List() {
		// Both arrays are cleared before the results are combined, so a failure on array 5 doesn't
		// skip array 6.
		boolean result1 = native_removeArrayData(5) >= 0;
		boolean result2 = native_removeArrayData(6) >= 0;
		return result1 && result2;
	}

	/**
	 * 设置路径
	 * 
	 * @param filterType
	 * @param filePath
	 * @return
	 */
	protected boolean setFilterMediaFilePath(int filterType, String filePath) {
		// Each filter type has its own slot, 201 plus the type. A null path is passed as null
		// bytes, and any other string is encoded with the platform default charset.
		return native_setData(BYTES_INDEX_FILTER_SOURCE_PATH + filterType,
				filePath == null ? null : filePath.getBytes()) >= 0;
	}

	/**
	 * Set the filter to be included in the output
	 * 
	 * @param type
	 */
	public void setFilterType(int type) {
		setFilterType(type, null);
	}

	/**
	 * Set the filter to be included in the output
	 * 
	 * @param type
	 * @param params
	 */
	public void setFilterType(int type, final FilterParams params) {
		// Replaces every earlier filter, then lets addFilterTypeFinished add type 65544 if a quad
		// list is present.
		addFilterType(type, params, true);
		addFilterTypeFinished();
	}

	/**
	 * 设置动画类型
	 * 
	 * @param animType
	 */
	public void setAnimationType(AnimationType animType) {
		setAnimationType(animType, Interpolation.LINER);
	}

	/**
	 * 设置动画类型及插值方式
	 * 
	 * @param at
	 *            动画类型
	 * @param interpolation
	 *            动画插值策略
	 */
	public void setAnimationType(AnimationType at, Interpolation interpolation) {
		// The interpolation ordinal goes in the upper 32 bits and the animation type ordinal in
		// the lower ones; getAnimationType reads back only the low 16 bits, and
		// getAnimationInterpolation the upper 32.
		native_setData(13, (long) interpolation
				.ordinal() << 32 | at.ordinal());
	}

	/**
	 * Get Animation type
	 * 
	 * @return Animation type
	 */
	public AnimationType getAnimationType() {
		final int value = native_getInteger(13);
		return AnimationType.valueOf(value & 0XFFFF);
	}

	/**
	 * 动画插值策略
	 * 
	 * @return
	 */
	public Interpolation getAnimationInterpolation() {
		return Interpolation
				.valueOf((int) (native_getLong(13) >> 32));
	}

	/**
	 * Get filter type
	 * 
	 * @return filter type
	 */
	protected int getFilterType() {
		// Only the low 32 bits of the background filter config slot hold the filter type.
		return (int) (native_getLong(EP_INDEX_BACKGROUND_FILTER_CONFIG) & 0xFFFFFFFFL);
	}

	/**
	 * 是否可见
	 * 
	 * @return
	 */
	public boolean isVisibility() {
		return existsFlag(EP_FLAG_VISIBILITY);
	}

	/**
	 * 设置可见性
	 * 
	 * @param visibility
	 * @return
	 */
	public VisualMediaObject setVisibility(boolean visibility) {
		if (visibility) {
			appendFlag(EP_FLAG_VISIBILITY);
		} else {
			removeFlag(EP_FLAG_VISIBILITY);
		}
		return this;
	}

	/**
	 * 获取裁剪区域起始矩形
	 * 
	 * @return
	 */
	public Rect getClipRectangleStart() {
		return longToRect(native_getLong(16));
	}

	/**
	 * 设置裁剪区域
	 * 
	 * @param rangeStart
	 * @param rangeEnd
	 */
	public void setClipRectangle(Rect rangeStart, Rect rangeEnd) {
		// The start goes in slot 16 and the end in slot 17, each stored as 0 when null.
		native_setData(16,
				rangeStart != null ? rectToLong(rangeStart) : 0);
		// For an animated type, a non-empty start with a null or empty end copies the start to the
		// end, so both ends describe the same area.
		if (getAnimationType().ordinal() > AnimationType.MO_ANIMATION_TYPE_STATIC
				.ordinal()) {
			if (rangeStart != null && !rangeStart.isEmpty()
					&& (rangeEnd == null || rangeEnd.isEmpty())) {
				rangeEnd = new Rect(rangeStart);
			}
		}
		native_setData(17,
				rangeEnd != null ? rectToLong(rangeEnd) : 0);
		// Runs last because the layout mode depends on the clip start just stored.
		ensureLayoutMode();
	}

	protected Rect getValidClipRectangleStart() {
		return getClipRectangleStart();
	}

	/**
	 * Mode 2 for a picture with no clip whose rotated width is at least its height, mode 1
	 * otherwise; for example, a 1080x1920 source with no clip gives ratio 0.5625 and mode 1.
	 */
	protected void ensureLayoutMode() {
		if (getClipAspectRatio() >= 1
				&& getValidClipRectangleStart().isEmpty()) {
			setLayoutMode(2);
		} else {
			setLayoutMode(1);
		}
	}

	/**
	 * 获取裁剪区域结束矩形
	 * 
	 * @return
	 */
	public Rect getClipRectangeEnd() {
		return longToRect(native_getLong(17));
	}

	/**
	 * 裁剪区域宽高比
	 */
	public float getClipAspectRatio() {
		final Rect area = getValidClipRectangleStart();
		if (area.isEmpty()) {
			// With no clip, the rotation-aware size is used: 1920x1080 at angle 90 gives 1080/1920
			// = 0.5625.
			return (float) getWidth() / getHeight();
		}
		return (float) area.width() / area.height();
	}

	@Override
	public int getHeight() {
		// Width and height swap for any angle that isn't a multiple of 180, including -90 and 270.
		return (getAngle() % 180 == 0) ? getIntrinsicHeight()
				: getIntrinsicWidth();
	}

	@Override
	public int getWidth() {
		return (getAngle() % 180 == 0) ? getIntrinsicWidth()
				: getIntrinsicHeight();
	}

	/**
	 * Unrotated size from MediaObject, which getWidth and getHeight swap according to the angle.
	 */
	public int getIntrinsicWidth() {
		return super.getWidth();
	}

	public int getIntrinsicHeight() {
		return super.getHeight();
	}

	@Override
	public float getDisAspectRatio(float ratio) {
		Rect position = getShowRectangleStart();
		// Layout mode 0 with a non-empty show rectangle uses that rectangle's shape; every other
		// case falls back to the clip ratio.
		if ((getLayoutMode() == 0)
				&& !position.isEmpty()) {
			return (float) position.width() / position.height();
		}
		return getClipAspectRatio();
	}

	/**
	 * 获取显示区域起始矩形
	 * 
	 * @return
	 */
	public Rect getShowRectangleStart() {
		return longToRect(native_getLong(14));
	}

	/**
	 * 获取显示区域结束矩形
	 * 
	 * @return
	 */
	public Rect getShowRectangleEnd() {
		return longToRect(native_getLong(15));
	}

	/**
	 * @param start
	 * @param end
	 * @param remark
	 * @param remarkEnd
	 */
	@Deprecated
	public void setShowRectangle(Rect start, Rect end, int remark,
			int remarkEnd) {
		setShowRectangle(start, end);
	}

	@Override
	public void applyOutputRectangle(int outwidth, int outheight,
			EnhanceVideoEditor editor) {
		// Only finishes the filter list; the output size isn't used here.
		addFilterTypeFinished();
	}

	/**
	 * @param start
	 *            Starting position
	 * @param end
	 *            End Position
	 */
	public void setShowRectangle(android.graphics.RectF start,
			android.graphics.RectF end) {
		native_setData(14,
				start != null ? rectToLong(start) : 0);
		native_setData(15,
				end != null ? rectToLong(end) : 0);
	}

	/**
	 * @param start
	 * @param end
	 * @param remark
	 * @param remarkEnd
	 */
	@Deprecated
	public void setShowRectangle(RectF start, RectF end, int remark,
			int remarkEnd) {
		setShowRectangle(start, end);
	}

	/**
	 * 设置显示区域
	 */
	public void setShowRectangle(Rect start, Rect end) {
		native_setData(14,
				start != null ? rectToLong(start) : 0);
		native_setData(15,
				end != null ? rectToLong(end) : 0);
	}

	/**
	 * 滤镜是否被禁用
	 * 
	 * @return
	 */
	public boolean isFitlerDisabled() {
		return existsFlag(EP_FLAG_FILTER_DISABLE);
	}

	/**
	 * Get rotation angle
	 * 
	 * @return
	 */
	public int getAngle() {
		return native_getInteger(20);
	}

	/**
	 * Setting rotation angle
	 * 
	 * @param angle
	 */
	public void setAngle(int angle) {
		// Keeps the upper 32 bits of slot 20 and replaces the lower ones with the angle truncated
		// toward zero to a multiple of 90: 135 becomes 90 and -100 becomes -90.
		native_setData(20, (native_getLong(
				20) & 0xffffFFFF00000000L)
				| ((angle / 90 * 90) & 0xFFFFFFFFL));
	}

	/**
	 * @return
	 */
	public int getShowAngleEnd() {
		// Low 16 bits of slot 22, turned back into a signed angle: setShowAngle stores -90 as
		// 65445, and 65445 - 65535 gives -90.
		int end = (int) ((native_getLong(22) & 0xFFFF));
		if (end > 32767) {
			end -= 65535;
		}
		return end;
	}

	public PointF getShowAnchorPoint() {
		// Anchor x sits in bits 16-31 of the upper word and y in bits 0-15. If either is at least
		// 5000, the pair came from the relative form and is divided back, so 5000,5000 returns
		// 0.5,0.5; smaller values are returned as coordinates.
		long values = native_getLong(22) >> 32;
		PointF point = new PointF((values >> 16) & 0xFFFF, (values & 0xFFFF));
		if (point.x >= 5000 || point.y >= 5000) {
			point.x /= 10000;
			point.y /= 10000;
		}
		return point;
	}

	/**
	 * @return
	 */
	public int getShowAngleStart() {
		// Bits 16-31 of slot 22, decoded the same way as in getShowAngleEnd.
		int end = (int) (((native_getLong(22) >> 16) & 0xFFFF));
		if (end > 32767) {
			end -= 65535;
		}
		return end;
	}

	/**
	 * 设置显示四边形（清除之前的列表）
	 * 
	 * @param quadStart
	 *            顶点坐标
	 */
	public void setShowQuad2(QuadCorners quadStart) {
		// Timeline -1 stores the quad without a time entry.
		removeShowQuad2List();
		addShowQuad2AndTime(quadStart, -1, 0);
	}

	/**
	 * 设置显示旋转角度，锚点为中心
	 * 
	 * @param startAngle
	 *            起始角度
	 * @param endAngle
	 *            结束角度
	 */
	public void setShowAngle(int startAngle, int endAngle) {
		setShowAngle(startAngle, endAngle, new PointF(0.5f, 0.5f));
	}

	/**
	 * @see #setShowAngle(int, int)
	 * @param anchorPoint
	 *            锚点，0-1表示相对位置，否则为0-4999的坐标
	 */
	public void setShowAngle(int startAngle, int endAngle, PointF anchorPoint) {
		// Fallback anchor for a point in neither accepted form. An anchor within 0..1 on both axes
		// is stored in ten-thousandths; otherwise, one within 0..4999 is stored as is.
		long cpos = 327685000L;// (5000 << 16) | 5000
		if ((anchorPoint.x >= 0) && (anchorPoint.x <= 1) && (anchorPoint.y >= 0)
				&& (anchorPoint.y <= 1)) {
			cpos = ((long) (anchorPoint.x * 10000) << 16)
					| (long) (anchorPoint.y * 10000);
		} else if ((anchorPoint.x <= 4999) && (anchorPoint.y <= 4999)
				&& (anchorPoint.x >= 0) && (anchorPoint.y >= 0)) {
			cpos = ((long) (anchorPoint.x) << 16) | (long) (anchorPoint.y);
		}
		// A negative angle is stored as 0xFFFF plus the angle, which the getters undo.
		if (startAngle < 0) {
			startAngle = 0xFFFF + startAngle;
		}
		if (endAngle < 0) {
			endAngle = 0xFFFF + endAngle;
		}
		// Anchor x goes in bits 48-63, anchor y in 32-47, the start angle in 16-31 and the end
		// angle in 0-15.
		long values = (cpos << 32) | ((long) startAngle << 16) | endAngle;
		native_setData(22, values);
	}

	/**
	 * 设置灰度文件及灰度范围
	 * 
	 * @param path
	 * @param levels
	 * @param levelLine
	 * @param rect
	 */
	public void setGrayMediaFilePath(String path, int levels, int levelLine,
			Rect rect) {
		setMediaSourcePath(1, 0, path);
		// levelLine fills bits 0-7, levels fills bits 8-15, and bit 32 is set; levels 4 with
		// levelLine 128 gives 0x100000480.
		long config = (levelLine & 0xFF) | ((levels << 8) & 0xFF00)
				| (1L << 32);
		setExternalProperty(EP_INDEX_GRAY_COLOR_RANGE, config);
		setExternalProperty(EP_INDEX_GRAY_CLIP, rectToLong(rect));
	}

	/**
	 * Gray and APNG files share media source index 1.
	 */
	protected String getGrayOrAPNGMediaFilePath() {
		return getMediaSourcePath(1);
	}

	/**
	 * 设置APNG文件
	 * 
	 * @param path
	 */
	public void setAPNGMediaFilePath(String path) {
		setMediaSourcePath(1, 0, path);
	}

	public void setLayoutMode(int lm) {
		// Kept in the field as well as the native property, because getLayoutMode and the Parcel
		// read the field.
		layoutMode = lm;
		setExternalProperty(EP_INDEX_LAYOUT_MODE, layoutMode);
	}

	public int getLayoutMode() {
		return layoutMode;
	}

	int getInTransitionId() {
		return native_getInteger(11);
	}

	int getOutTransitionId() {
		return native_getInteger(12);
	}

	void setOutTransition(Transition transition) {
		// The outgoing transition id goes in slot 12, the incoming one in slot 11.
		native_setData(12, transition.getId());
	}

	void setInTransition(Transition transition) {
		native_setData(11, transition.getId());
	}
	/**
	 * 设置背景区域滤镜
	 * 
	 * @param type
	 *            背景滤镜类型
	 * @param blendValue
	 *            透明度值
	 * @return
	 */
	public boolean setBackgroundFilterType(int type, float blendValue) {
		// Accepted only while the background-visible flag is set and only for type 4097 or 65537;
		// anything else returns false and changes nothing.
		if (existsFlag(EP_FLAG_BACKGROUND_VISIABLE)
				&& (type == 4097 || type == 65537)) {
			// Blend is stored in hundredths from bit 32 up, so 0.5 adds 50 << 32; a blend of 0 or
			// less stores the type alone.
			long value = (type | (blendValue > 0 ? (((long) (blendValue * 100f)) << 32)
					: 0));
			setExternalProperty(EP_INDEX_BACKGROUND_FILTER_CONFIG, value);
			// After the external property is set, the native data at the same index is rewritten
			// with the filter type from getFilterType.
			long config = native_getLong(EP_INDEX_BACKGROUND_FILTER_CONFIG)
					& 0;
			value = (config | (getFilterType()));
			native_setData(EP_INDEX_BACKGROUND_FILTER_CONFIG, value);
			return true;
		}
		return false;
	}

	public void setBackgroundVisiable(boolean visiable) {
		if (visiable) {
			appendFlag(EP_FLAG_BACKGROUND_VISIABLE);
		} else {
			removeFlag(EP_FLAG_BACKGROUND_VISIABLE);
		}
	}

	private void applyDefaultBackgroundFilter() {
		// Runs from the base constructor after the background-visible flag has been set, which
		// setBackgroundFilterType requires.
		setBackgroundFilterType(4097, 0.45f);
	}
}
