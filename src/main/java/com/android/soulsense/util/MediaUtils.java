/*
 * Reads audio entries from the device media store and formats their data. loadSongs queries
 * external audio, keeps entries larger than 800000 bytes, splits hyphenated display names into
 * singer and song, and then drops paths that do not end in .mp3. formatDuration turns milliseconds
 * into minutes:seconds, and queryAlbumArt looks up an album's artwork path by album id.
 */
package com.android.soulsense.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

import com.android.soulsense.modle.SongInfo;

import java.util.ArrayList;
import java.util.List;

public class MediaUtils {
	
	/**
	 * 加载歌曲
	 */
	public static List<SongInfo> loadSongs(Context mContext){
		List<SongInfo> musicList=new ArrayList<SongInfo>();
		// Cursor游标，用于访问系统多媒体数据库
		Cursor cursor = mContext.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, Media.IS_MUSIC);
		
		if(cursor != null){
			//遍历所有多媒体文件
			while(cursor.moveToNext()){
				//创建一个SongInfo对象，并将从游标中获取的信息存入该对象
				SongInfo song = new SongInfo();
				
				//获取歌曲的ID
				song.song_id = cursor.getLong(cursor.getColumnIndex(Media._ID));
				
				//获取歌名
				song.song = cursor.getString(cursor.getColumnIndexOrThrow(Media.DISPLAY_NAME));
				
				//获取歌手
				song.singer = cursor.getString(cursor.getColumnIndexOrThrow(Media.ARTIST));
				
				//获取歌曲的磁盘地址
				song.path = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
				
				//获取歌曲的时长
				song.duration = cursor.getInt(cursor.getColumnIndexOrThrow(Media.DURATION));
				
				//获取歌曲的大小
				song.size = cursor.getLong(cursor.getColumnIndexOrThrow(Media.SIZE));
				
				//得到专辑的ID
				song.album_id = cursor.getString(cursor.getColumnIndex(Media.ALBUM_ID));
				
				if(song.size > 1000 * 800){// 只把大于800000字节的文件添加到集合中
					// The text before the first hyphen becomes the singer and the text after it,
					// up to any second hyphen, becomes the song: "Artist-Title.mp3" gives singer
					// "Artist" and song "Title.mp3".
					if(song.song.contains("-")){
						String[] str = song.song.split("-");
						song.singer = str[0];
						song.song = str[1];
					}
					musicList.add(song);
				}
			}
			cursor.close();
		}
		for(int i = 0; i < musicList.size(); i++){
			//过滤出.mp3文件
			if(!musicList.get(i).getPath().endsWith(".mp3")){
				musicList.remove(i);
				// Stepping i back after remove keeps the loop from skipping the element that
				// shifts into position i.
				i --;
			}
		}
		return musicList;
	}
	
	/*
	 *格式化歌曲的持续时间
	 */
	public static String formatDuration(int duration){
		
		String time;
		// Seconds below 10 get a leading zero: 125000 ms gives 2:05, and 754000 ms gives 12:34.
		if(((duration / 1000) % 60) < 10){
			time = (duration / 1000) / 60 + ":" + "0" + (duration / 1000) % 60;
		}else{
			time = (duration / 1000) / 60 + ":" + (duration / 1000) % 60;
		}
		return time;
	}
	
	//通过专辑ID查询专辑指定的资源路径
	public static String queryAlbumArt(String album_id, Context mContext){
		String album_uri = null;
		String selects[] = {MediaStore.Audio.Albums.ALBUM_ART};
		Cursor cursor = mContext.getContentResolver().query(Uri.parse("content://media/external/audio/albums/" + album_id), selects, null, null, null);
		// Reads the ALBUM_ART column of the first row; when the query finds no row, the result
		// stays null.
		if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
			cursor.moveToNext();
			album_uri = cursor.getString(0);
		}
		cursor.close();
		return album_uri;
	}
}
