/*
 * Holds one score entry: a record name, its points and a time, all changeable through setters.
 */
package com.ralvatix.data;

public class ScoreRecord {
	// 得分记录的类型
	private String recordName;
	// 得分记录的具体分数
	private int scoreRecord;
	// 得分记录的日期
	private long time;

	/**
	 * time is stored as passed in; nothing here converts or validates it.
	 */
	public ScoreRecord(String recordName, int scoreRecord, long time) {
		this.recordName = recordName;
		this.scoreRecord = scoreRecord;
		this.time = time;
	}

	public String getRecordName() {
		return recordName;
	}

	public void setRecordName(String recordName) {
		this.recordName = recordName;
	}

	public int getScoreRecord() {
		return scoreRecord;
	}

	public void setScoreRecord(int scoreRecord) {
		this.scoreRecord = scoreRecord;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

}
