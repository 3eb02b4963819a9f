/*
 * Keeps a local SQLite cache of missions, their questions and each question's choices in three
 * tables linked by the mission id text. One shared helper opens a writable database in its
 * constructor, and every method works on it. saveMission writes the mission row, then each
 * question row followed by that question's choices; deleteMission removes all three by mission id.
 * The answer column is updated per question and read back singly or merged into a question list in
 * one query. The mission's time limit and take time are returned as a raw cursor.
 */
package com.evvenix.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.evvenix.app.pojo.MissionDetail;
import com.evvenix.app.pojo.MissionQuestion;
import com.evvenix.app.pojo.MissionQuestionChoice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MissionDbHelper extends SQLiteOpenHelper {

	private static final String TAG = "MissionDbHelper";

	private static final String DB_NAME = "mission";
	private static final int DB_VERSION = 1;

	private static final String TABLE_MISSION = "t_mission";
	private static final String TABLE_QUESTION = "t_question";
	private static final String TABLE_CHOICE = "t_choice";

	/**
	 * Single shared helper, built lazily by getInstance.
	 */
	private static MissionDbHelper mInstance = null;
	private SQLiteDatabase mDatabase = null;
	private Context mContext;

	/**
	 * Double-checked creation under the class lock; later calls get the same helper and their
	 * context argument is not used.
	 */
	public static MissionDbHelper getInstance(Context context) {
		if (mInstance == null) {
			synchronized (MissionDbHelper.class) {
				if (mInstance == null) {
					mInstance = new MissionDbHelper(context);
				}
			}
		}
		return mInstance;
	}

	private MissionDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		// Opening here runs onCreate or onUpgrade at once, so the first getInstance call does disk
		// work.
		mDatabase = getWritableDatabase();
	}

	/**
	 * Column names for t_mission; _ID comes from BaseColumns.
	 */
	private static class MissionColumns implements BaseColumns {
		public static final String PARTY_NAME = "partyName";
		public static final String STATUS_ID = "statusId";
		public static final String MISSION_NAME = "missionName";
		public static final String MISSION_ID = "missionId";
		public static final String REWARD_TYPE_ID = "rewardTypeId";
		public static final String THRU_DATE = "thruDate";
		public static final String REWARD = "reward";
		public static final String FROM_DATE = "fromDate";
		public static final String PARTY_ID = "partyId";
		public static final String REWARD_UOM_ID = "rewardUomId";
		public static final String MISSION_TYPE_ID = "missionTypeId";
		public static final String ADDRESS = "address";
		public static final String DISTANCE = "distance";
		public static final String LATITUDE = "latitude";
		public static final String LONGTITUDE = "longtitude";
		public static final String TIME_LIMIT = "timeLimit";
		public static final String TAKE_TIME = "takeTime";
	}

	private static class QuestionColumns implements BaseColumns {
		public static final String MISSION_ID = "missionId";
		public static final String STATUS_ID = "statusId";
		public static final String QUESTION_TYPE_ID = "questionTypeId";
		public static final String QUESTION_ID = "questionId";
		public static final String NAME = "name";
		public static final String SEQUENCE_NUM = "sequenceNum";
		public static final String ANSWER = "answer";
	}

	private static class ChoiceColumns implements BaseColumns {
		public static final String MISSION_ID = "missionId";
		public static final String QUESTION_ID = "questionId";
		public static final String CHOICE_ID = "choiceId";
		public static final String DESC = "desc";
		public static final String SEQUENCE_NUM = "sequenceNum";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// missionId has no unique key, so the table does not stop duplicate missions. takeTime
		// defaults to 0, but extractMissionInfo always sets it to the save time.
		db.execSQL("CREATE TABLE " + TABLE_MISSION
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ MissionColumns.PARTY_NAME + " TEXT,"
				+ MissionColumns.STATUS_ID + " TEXT,"
				+ MissionColumns.MISSION_NAME + " TEXT,"
				+ MissionColumns.MISSION_ID + " TEXT,"
				+ MissionColumns.REWARD_TYPE_ID + " TEXT,"
				+ MissionColumns.THRU_DATE + " LONG,"
				+ MissionColumns.REWARD + " TEXT,"
				+ MissionColumns.FROM_DATE + " LONG,"
				+ MissionColumns.PARTY_ID + " TEXT,"
				+ MissionColumns.REWARD_UOM_ID + " TEXT,"
				+ MissionColumns.MISSION_TYPE_ID + " TEXT,"
				+ MissionColumns.ADDRESS + " TEXT,"
				+ MissionColumns.DISTANCE + " TEXT,"
				+ MissionColumns.LATITUDE + " TEXT,"
				+ MissionColumns.LONGTITUDE + " TEXT,"
				+ MissionColumns.TIME_LIMIT + " LONG,"
				+ MissionColumns.TAKE_TIME + " LONG DEFAULT 0)");

		db.execSQL("CREATE TABLE " + TABLE_QUESTION
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ QuestionColumns.MISSION_ID + " TEXT,"
				+ QuestionColumns.STATUS_ID + " TEXT,"
				+ QuestionColumns.QUESTION_TYPE_ID + " TEXT,"
				+ QuestionColumns.QUESTION_ID + " TEXT,"
				+ QuestionColumns.NAME + " TEXT,"
				+ QuestionColumns.SEQUENCE_NUM + " INTEGER,"
				+ QuestionColumns.ANSWER + " TEXT)");

		// The choice sequence number is stored as TEXT, unlike the INTEGER one for questions.
		db.execSQL("CREATE TABLE " + TABLE_CHOICE
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ ChoiceColumns.MISSION_ID + " TEXT,"
				+ ChoiceColumns.QUESTION_ID + " TEXT,"
				+ ChoiceColumns.CHOICE_ID + " TEXT,"
				+ ChoiceColumns.DESC + " TEXT,"
				+ ChoiceColumns.SEQUENCE_NUM + " TEXT)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version increase drops all cached missions, questions and answers and recreates
		// empty tables.
		if (oldVersion < newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MISSION);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUESTION);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHOICE);
			onCreate(db);
		}
	}

	/**
	 * True when at least one row has this mission id; only _id is fetched because just the row
	 * count matters.
	 */
	public boolean isMissionCached(MissionDetail missionDetail) {
		Cursor c = mDatabase.query(TABLE_MISSION,
				new String[] { MissionColumns._ID },
				MissionColumns.MISSION_ID + "=?",
				new String[] { String.valueOf(missionDetail.getMissionId()) },
				null, null, null);
		if (c == null)
			return false;
		int count = c.getCount();
		if (count <= 0) {
			c.close();
			return false;
		} else {
			c.close();
			return true;
		}
	}

	public void saveMission(MissionDetail missionDetail) {
		// insert does not check for an existing row, so saving the same mission twice stores it
		// twice; isMissionCached lets a caller check first. The inserts run one by one without a
		// transaction.
		mDatabase
				.insert(TABLE_MISSION, MissionColumns.MISSION_ID,
						extractMissionInfo(missionDetail));

		saveQuestionInfo(missionDetail);
	}

	private ContentValues extractMissionInfo(MissionDetail missionDetail) {
		ContentValues values = new ContentValues();
		values.put(MissionColumns.PARTY_NAME, missionDetail.getPartyName());
		values.put(MissionColumns.STATUS_ID, missionDetail.getStatusId());
		values.put(MissionColumns.MISSION_NAME, missionDetail.getMissionName());
		values.put(MissionColumns.MISSION_ID, missionDetail.getMissionId());
		values.put(MissionColumns.REWARD_TYPE_ID,
				missionDetail.getRewardTypeId());
		values.put(MissionColumns.THRU_DATE, missionDetail.getThruDate());
		values.put(MissionColumns.REWARD, missionDetail.getReward());
		values.put(MissionColumns.FROM_DATE, missionDetail.getFromDate());
		values.put(MissionColumns.PARTY_ID, missionDetail.getPartyId());
		values.put(MissionColumns.REWARD_UOM_ID,
				missionDetail.getRewardUomId());
		values.put(MissionColumns.MISSION_TYPE_ID,
				missionDetail.getMissionTypeId());
		values.put(MissionColumns.ADDRESS, missionDetail.getAddress());
		values.put(MissionColumns.DISTANCE, missionDetail.getDistance());
		values.put(MissionColumns.LATITUDE, missionDetail.getLatitude());
		values.put(MissionColumns.LONGTITUDE, missionDetail.getLongitude());
		values.put(MissionColumns.TIME_LIMIT, missionDetail.getTimeLimit());
		// takeTime records when the mission was saved, in milliseconds, rather than a value taken
		// from the mission.
		values.put(MissionColumns.TAKE_TIME, System.currentTimeMillis());
		return values;
	}

	private void saveQuestionInfo(MissionDetail missionDetail) {
		List<MissionQuestion> questionList = missionDetail.getQuestionList();
		// A mission without questions saves only its mission row.
		if (questionList == null || questionList.isEmpty())
			return;
		for (MissionQuestion question : questionList) {
			ContentValues values = new ContentValues();
			values.put(QuestionColumns.MISSION_ID,
					missionDetail.getMissionId());
			values.put(QuestionColumns.STATUS_ID, question.getStatusId());
			values.put(QuestionColumns.QUESTION_TYPE_ID,
					question.getQuestionTypeId());
			values.put(QuestionColumns.QUESTION_ID, question.getQuestionId());
			values.put(QuestionColumns.NAME, question.getName());
			values.put(QuestionColumns.SEQUENCE_NUM,
					question.getSequenceNum());
			values.put(QuestionColumns.ANSWER, question.getAnswer());
			mDatabase.insert(TABLE_QUESTION, QuestionColumns.QUESTION_ID,
					values);

			// Choices are saved right after their question and keyed by both the mission id and
			// the question id.
			saveQuestionChoiceInfo(missionDetail.getMissionId(), question);
		}
	}

	public void deleteMission(String missionId) {
		// Removes the mission row, then its choices, then its questions, all matched by mission
		// id.
		mDatabase.delete(TABLE_MISSION, MissionColumns.MISSION_ID + "=?",
				new String[] { missionId });

		mDatabase.delete(TABLE_CHOICE, ChoiceColumns.MISSION_ID + "=?",
				new String[] { missionId });

		mDatabase.delete(TABLE_QUESTION, QuestionColumns.MISSION_ID + "=?",
				new String[] { missionId });
	}

	private void saveQuestionChoiceInfo(String missionId,
			MissionQuestion question) {
		List<MissionQuestionChoice> choiceList = question.getChoiceList();
		if (choiceList == null || choiceList.isEmpty()) {
			return;
		}
		for (MissionQuestionChoice choice : choiceList) {
			ContentValues values = new ContentValues();
			values.put(ChoiceColumns.MISSION_ID, missionId);
			values.put(ChoiceColumns.QUESTION_ID, question.getQuestionId());
			values.put(ChoiceColumns.CHOICE_ID, choice.getChoiceId());
			values.put(ChoiceColumns.DESC, choice.getDescription());
			values.put(ChoiceColumns.SEQUENCE_NUM, choice.getSequenceNum());
			mDatabase
					.insert(TABLE_CHOICE, ChoiceColumns.CHOICE_ID, values);
		}
	}

	public void saveQuestionAnswer(String missionId, String questionId,
			String answer) {
		ContentValues values = new ContentValues();
		values.put(QuestionColumns.ANSWER, answer);
		// Matches both question id and mission id, since the schema lets one question id appear
		// under several missions; when no row matches, nothing is written.
		mDatabase.update(TABLE_QUESTION, values, QuestionColumns.QUESTION_ID
				+ "=? and " + QuestionColumns.MISSION_ID + "=?",
				new String[] { String.valueOf(questionId),
						String.valueOf(missionId) });
	}

	/**
	 * Returns the answer of the first matching row, or null when no row matches or the stored
	 * answer is null.
	 */
	public String getAnswerOfQuestion(String missionId, String questionId) {
		String answer = null;
		Cursor c = mDatabase.query(TABLE_QUESTION,
				new String[] { QuestionColumns.ANSWER },
				QuestionColumns.QUESTION_ID + "=? and "
						+ QuestionColumns.MISSION_ID + "=?",
				new String[] { String.valueOf(questionId),
						String.valueOf(missionId) },
				null, null, null);
		if (c == null)
			return answer;
		int count = c.getCount();
		if (count <= 0) {
			c.close();
		} else {
			c.moveToFirst();
			answer = c.getString(0);
			c.close();
		}
		return answer;
	}

	/**
	 * 给题目附上之前保存的答案
	 */
	public void fillupAnswer4Question(String missionId,
			List<MissionQuestion> questionList) {
		// No question has an answer to fill, and "in ()" is not valid SQL.
		if (questionList.isEmpty())
			return;
		// Maps each question id to its index in the list; with duplicate ids the last index wins.
		Map<String, Integer> map = new HashMap<String, Integer>(
				questionList.size());
		StringBuffer where = new StringBuffer();
		// One slot for the mission id plus one for each question id.
		String[] whereArgs = new String[questionList.size() + 1];

		where.append(QuestionColumns.MISSION_ID).append("=").append("?")
				.append(" and ");
		whereArgs[0] = String.valueOf(missionId);

		where.append(QuestionColumns.QUESTION_ID).append(" in ").append("(");
		// Example for two questions: the clause becomes "missionId=? and questionId in (?,?," and
		// the trailing comma is then replaced by ")", with whereArgs {missionId, id1, id2}.
		for (int i = 0; i < questionList.size(); i++) {
			MissionQuestion question = questionList.get(i);
			String questionId = question.getQuestionId();
			map.put(questionId, i);
			where.append("?").append(",");
			whereArgs[i + 1] = String.valueOf(questionId);
		}
		where.replace(where.length() - 1, where.length(), ")");

		Cursor c = mDatabase.query(TABLE_QUESTION, new String[] {
				QuestionColumns.ANSWER, QuestionColumns.QUESTION_ID },
				where.toString(), whereArgs, null, null, null);
		if (c == null)
			return;
		int count = c.getCount();
		if (count <= 0) {
			c.close();
		} else {
			c.moveToFirst();
			do {
				String answer = c.getString(0);
				String question_Id = c.getString(1);
				// A null or empty stored answer leaves the question's current answer unchanged.
				if (answer != null && !TextUtils.equals(answer, "")) {
					// Every returned question id was one of the bound ids, so the map lookup finds
					// its index.
					questionList.get(map.get(question_Id)).setAnswer(answer);
				}
			} while (c.moveToNext());
			c.close();
		}
	}

	public Cursor getMissionTimeRelate(String missionId) {
		// Columns come back as timeLimit, then takeTime; the caller owns the cursor and must close
		// it.
		Cursor c = mDatabase.query(TABLE_MISSION, new String[] {
				MissionColumns.TIME_LIMIT, MissionColumns.TAKE_TIME },
				MissionColumns.MISSION_ID + "=?",
				new String[] { String.valueOf(missionId) }, null,
				null, null);
		return c;
	}

}
