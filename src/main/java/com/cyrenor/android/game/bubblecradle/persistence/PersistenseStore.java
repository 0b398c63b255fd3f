/*
 * Keeps a 4 by 63 grid of per-level records plus tallies of star types. The constructor loads the
 * grid from the app-private file levelData, and save writes it back and recounts the tallies. A
 * separate file, challengeData, holds a coin count through its own save and get pair. Every read
 * or write failure is caught and printed; loading falls back to a fresh grid or a zero coin count.
 */
package com.cyrenor.android.game.bubblecradle.persistence;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PersistenseStore {
	/**
	 * Indexed [world][level]; the constructor and save both loop over exactly 4 by 63 entries.
	 */
	LevelData[][] levelDatas = new LevelData[4][63];
	Context context;
	int goldStarCount;
	int silverStarCount;
	int bronzStarCount;
	int paperStarCount;
	
	public PersistenseStore(Context context){
		this.context = context;
		try (FileInputStream fis = context.openFileInput("levelData");
				ObjectInputStream iis = new ObjectInputStream(fis)) {
			levelDatas  = (LevelData[][])iis.readObject();   
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 63; j++) {
					// Star types 1 to 4 feed the gold, silver, bronze and paper tallies; any other
					// value counts toward none.
					switch (levelDatas[i][j].starType) {
					case 1: goldStarCount++; break;
					case 2: silverStarCount++; break;
					case 3: bronzStarCount++; break;
					case 4: paperStarCount++; break;
					}
				}
			}
			System.out.println("--->>>>>>>>>>>>>>>goldStarCount:  " + goldStarCount);
		} catch (Exception e2) {
			e2.printStackTrace();
			// no saved progress: only the first three levels of the first world are unlocked
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 63; j++) {
					// Fresh records have zero shots and time and star type 5, which no tally
					// counts.
					levelDatas[i][j] = new LevelData(!(i==0 && j<3), 0, 0, 5);
				}
			}
		}
	}
	
	public void saveChallengeData(int coins){
		try (FileOutputStream fos = context.openFileOutput("challengeData", Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(new ChallengeData(coins));
			System.out.println("--->>>>>>>>>>>>>>>challengeData save:  " + coins);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}
	
	public ChallengeData getChallengeData(){
		ChallengeData challengeData = null;
		try (FileInputStream fis = context.openFileInput("challengeData");
				ObjectInputStream iis = new ObjectInputStream(fis)) {
			challengeData  = (ChallengeData)iis.readObject();   
			System.out.println("--->>>>>>>>>>>>>>>challengeData:  " + challengeData.coins);
		} catch (Exception e2) {
			e2.printStackTrace();
			// A missing or unreadable file yields a zero-coin record, never null.
			challengeData = new ChallengeData(0);
		}
		return challengeData;
	}
	
	public void save(){
		try (FileOutputStream fos = context.openFileOutput("levelData", Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(levelDatas);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		// Tallies are rebuilt after the write attempt, so they reflect in-memory edits even when
		// writing failed.
		paperStarCount = 0;
		bronzStarCount = 0;
		silverStarCount = 0;
		goldStarCount = 0;
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 63; j++) {
				switch (levelDatas[i][j].starType) {
				case 1: goldStarCount++; break;
				case 2: silverStarCount++; break;
				case 3: bronzStarCount++; break;
				case 4: paperStarCount++; break;
				}
			}
		}
		System.out.println("--->>>>>>saving>>>>>>>>>goldStarCount:  " + goldStarCount);
	}
	/**
	 * Returns the live record, so callers edit it in place and persist it with save.
	 */
	public LevelData getLevelData(int world, int level) {
		return levelDatas[world][level];
	}
	public int getGoldStarCount() {
		return goldStarCount;
	}
	public int getSilverStarCount() {
		return silverStarCount;
	}
	public int getBronzStarCount() {
		return bronzStarCount;
	}

}
