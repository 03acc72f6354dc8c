/*
 * Collects the settings for combining up to three videos and turns them into one ffmpeg command
 * line through getComposeCmd. The command is built from the field values at the moment of the
 * call, so callers set type, paths, scale, crop, pad and overlay expressions, and width for type
 * 2, before calling it. Filter values are concatenated verbatim, so each must already be valid
 * ffmpeg filter syntax. The class is Serializable, so an instance can be passed whole to code that
 * serializes it.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class MultiComposeInfo implements Serializable {
	/**
	 * Changing this value stops earlier serialized instances from deserializing into this class.
	 */
	private static final long serialVersionUID = -2661182809197457208L;
	/**
	 * Inputs 1, 2 and 3 are passed as ffmpeg input streams 0, 1 and 2 in that order, so a filter
	 * label such as [1:v] means inputPath2.
	 */
	private String inputPath1;
	private String inputPath2;
	private String inputPath3;
	private String inputPathImg1;
	private String inputPathImg2;
	private String inputPathImg3;
	private String outputPath;
	//自己视频的输出路径
	private String outputPathImg;
	/**
	 * scale1 and crop1 act on stream 0, and scale2/crop2 and scale3/crop3 act on streams 1 and 2
	 * in the same way.
	 */
	private String scale1;
	private String crop1;
	private String overlay1;
	//1为主页模块，2为两个人合唱模块，3为三个人合唱模块
	private int type;
	/**
	 * Pad expression applied to the cropped first stream; its output is the canvas the second and
	 * third streams are overlaid onto.
	 */
	private String pad;
	private String scale2;
	private String crop2;
	/**
	 * overlay2 and overlay3 place the second and third streams on the padded canvas.
	 */
	private String overlay2;
	private String scale3;
	private String crop3;
	private String overlay3;
	private int duration;
	
	//第一个人的视频宽，高
	private int width;
	/**
	 * getComposeCmd reads only width, and only in type 2, where it becomes the output width with
	 * the height fixed at 960; for example, width 540 gives -s 540x960.
	 */
	private int height;

	public String getInputPathImg1() {
		return inputPathImg1;
	}

	public void setInputPathImg1(String inputPathImg1) {
		this.inputPathImg1 = inputPathImg1;
	}

	public String getInputPathImg2() {
		return inputPathImg2;
	}

	public void setInputPathImg2(String inputPathImg2) {
		this.inputPathImg2 = inputPathImg2;
	}

	public String getInputPathImg3() {
		return inputPathImg3;
	}

	public void setInputPathImg3(String inputPathImg3) {
		this.inputPathImg3 = inputPathImg3;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getInputPath1() {
		return inputPath1;
	}

	public void setInputPath1(String inputPath1) {
		this.inputPath1 = inputPath1;
	}

	public String getInputPath2() {
		return inputPath2;
	}

	public void setInputPath2(String inputPath2) {
		this.inputPath2 = inputPath2;
	}

	public String getInputPath3() {
		return inputPath3;
	}

	public void setInputPath3(String inputPath3) {
		this.inputPath3 = inputPath3;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public String getScale1() {
		return scale1;
	}

	public void setScale1(String scale1) {
		this.scale1 = scale1;
	}

	public String getCrop1() {
		return crop1;
	}

	public void setCrop1(String crop1) {
		this.crop1 = crop1;
	}

	public String getOverlay1() {
		return overlay1;
	}

	public void setOverlay1(String overlay1) {
		this.overlay1 = overlay1;
	}

	public String getScale2() {
		return scale2;
	}

	public void setScale2(String scale2) {
		this.scale2 = scale2;
	}

	public String getCrop2() {
		return crop2;
	}

	public void setCrop2(String crop2) {
		this.crop2 = crop2;
	}

	public String getOverlay2() {
		return overlay2;
	}

	public void setOverlay2(String overlay2) {
		this.overlay2 = overlay2;
	}

	public String getScale3() {
		return scale3;
	}

	public void setScale3(String scale3) {
		this.scale3 = scale3;
	}

	public String getCrop3() {
		return crop3;
	}

	public void setCrop3(String crop3) {
		this.crop3 = crop3;
	}

	public String getOverlay3() {
		return overlay3;
	}

	public void setOverlay3(String overlay3) {
		this.overlay3 = overlay3;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getPad() {
		return pad;
	}

	public void setPad(String pad) {
		this.pad = pad;
	}
	
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
	

	public String getOutputPathImg() {
		return outputPathImg;
	}

	public void setOutputPathImg(String outputPathImg) {
		this.outputPathImg = outputPathImg;
	}
	
	//拼接到一起
	public String getComposeCmd() {
		// Used for any type other than 2 or 3, including mode 1: re-encodes inputPath1 alone to
		// H.264 at CRF 26, 30 fps, with the ultrafast preset.
		String cmdStr = "ffmpeg -i " + inputPath1 + " -crf 26 -vcodec libx264  -r 30 -preset ultrafast " + outputPath;
		if (type == 3) {//合唱3个人模式
			// The video graph scales and then crops each input, pads the first, and overlays the
			// second and then the third onto it. A separate graph mixes all three audio tracks,
			// taking its length from the first input, and only the mixed audio is mapped
			// explicitly.
			cmdStr = "ffmpeg -i " + inputPath1 + " -i " + inputPath2
					+ " -i " + inputPath3
					+ " -filter_complex [0:v]scale=" + scale1 + "[a1];[a1]crop=" + crop1 + "[a2];[1:v]scale=" + scale2 + "[b1];[b1]crop=" + crop2 + "[b2];[2:v]scale=" + scale3 + "[c1];[c1]crop=" + crop3 + "[c2];[a2]pad=" + pad + "[a];[a][b2]overlay=" + overlay2 + "[b];[b][c2]overlay=" + overlay3 
					+ " -filter_complex [0:a][1:a][2:a]amix=inputs=3:duration=first[aout] -map [aout] "
					+ outputPath;
		} else if (type == 2) {//合唱两个人模式
			// Follows the three-person chain without the third input, and adds -s to force the
			// output size to width x 960.
			cmdStr = "ffmpeg -i " + inputPath1 + " -i " + inputPath2
					+ " -filter_complex [0:v]scale=" + scale1 + "[a1];[a1]crop=" + crop1 + "[a2];[1:v]scale=" + scale2 + "[b1];[b1]crop=" + crop2 + "[b2];[a2]pad=" + pad + "[a];[a][b2]overlay=" + overlay2
					+ " -filter_complex [0:a][1:a]amix=inputs=2:duration=first[aout] -map [aout] -s " + width +"x960 "
					+ outputPath;
		}
		return cmdStr;
	}

}
