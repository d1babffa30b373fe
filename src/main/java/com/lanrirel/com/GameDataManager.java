package com.lanrirel.com;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads the game's data files for Unity */
public class GameDataManager {
	private static final String TAG = "GameDataManager";

	/** The whole file at path, or null when it cannot be read */
	public byte[] getGameData(String path) {
		try {
			RandomAccessFile file = new RandomAccessFile(path, "r");
			try {
				byte[] data = new byte[(int) file.length()];
				file.readFully(data);
				return data;
			} finally {
				file.close();
			}
		} catch (IOException e) {
			Log.d(TAG, "GameDataManager::getGameData() " + path + " error: " + e.toString());
			return null;
		}
	}
}
