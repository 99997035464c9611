package com.dorberix.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room database singleton.
 * Migrations:
 * - v2→v3: clear wrong_history
 * - v3→v4: add msJson column to wrong_history
 * - v4→v5: drop training_record and test_record tables
 * - v5→v6: add profiles table, wrong_history composite PK (profileId, expr), game_session.profileId
 * - v6→v7: add profiles.ageGroup column
 * - v7→v8: add smart_question_daily table
 */
@Database(
    entities = [Profile::class, GameSession::class, WrongHistory::class, SmartQuestionDaily::class],
    version = 8,
    exportSchema = false
)
/**
 * Upgrades from before v2 have no migration path, so Room throws on open. Only downgrades are
 * allowed to wipe and recreate the database.
 */
abstract class AppDatabase : RoomDatabase() {

    abstract fun profileDao(): ProfileDao
    abstract fun gameSessionDao(): GameSessionDao
    abstract fun wrongHistoryDao(): WrongHistoryDao
    abstract fun smartQuestionDao(): SmartQuestionDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // v2→v3: clear old wrong_history data
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Deletes every row but keeps the table and its schema.
                database.execSQL("DELETE FROM wrong_history")
            }
        }

        // v3→v4: add msJson column
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite needs a default to add a NOT NULL column, so existing rows get an empty
                // JSON array.
                database.execSQL("ALTER TABLE wrong_history ADD COLUMN msJson TEXT NOT NULL DEFAULT '[]'")
            }
        }

        // v4→v5: remove training and test records tables
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // IF EXISTS keeps the migration from failing when a table is already absent.
                database.execSQL("DROP TABLE IF EXISTS training_record")
                database.execSQL("DROP TABLE IF EXISTS test_record")
            }
        }

        // v5→v6: add profiles table, recreate wrong_history with composite PK (profileId, expr),
        // existing wrong_history rows get profileId=1 (default profile)
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            // Profiles must exist first so that copied history rows can point at profile 1.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Create profiles table
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS profiles (" +
                        "id INTEGER NOT NULL PRIMARY KEY, " +
                        "nickname TEXT NOT NULL, " +
                        "isDefault INTEGER NOT NULL DEFAULT 0, " +
                        "level INTEGER, " +
                        "levelUpdatedAt INTEGER NOT NULL DEFAULT 0, " +
                        "quizMinutes INTEGER NOT NULL DEFAULT 15, " +
                        "appMinutes INTEGER NOT NULL DEFAULT 60" +
                        ")"
                )
                // OR IGNORE keeps this step from failing if a profile with id 1 already exists.
                database.execSQL(
                    "INSERT OR IGNORE INTO profiles (id, nickname, isDefault) " +
                        "VALUES (1, '默认', 1)"
                )

                // Recreate wrong_history with composite PK (profileId, expr)
                database.execSQL(
                    "CREATE TABLE wrong_history_new (" +
                        "profileId INTEGER NOT NULL, " +
                        "expr TEXT NOT NULL, " +
                        "ans INTEGER NOT NULL, " +
                        "qType TEXT NOT NULL, " +
                        "wrongCount INTEGER NOT NULL, " +
                        "totalCount INTEGER NOT NULL, " +
                        "lastWrong INTEGER NOT NULL, " +
                        "msJson TEXT NOT NULL, " +
                        "PRIMARY KEY(profileId, expr)" +
                        ")"
                )
                // Every old row is assigned profile 1, the default profile inserted above.
                database.execSQL(
                    "INSERT INTO wrong_history_new " +
                        "(profileId, expr, ans, qType, wrongCount, totalCount, lastWrong, msJson) " +
                        "SELECT 1, expr, ans, qType, wrongCount, totalCount, lastWrong, msJson " +
                        "FROM wrong_history"
                )
                // The drop must come before the rename, because the name is still taken while the
                // old table exists.
                database.execSQL("DROP TABLE wrong_history")
                database.execSQL("ALTER TABLE wrong_history_new RENAME TO wrong_history")

                // Add profileId to game_session (existing rows get profileId=1)
                database.execSQL(
                    "ALTER TABLE game_session ADD COLUMN profileId INTEGER NOT NULL DEFAULT 1"
                )
            }
        }

        // v6→v7: add ageGroup to profiles
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The column is nullable, so existing profiles get null and no default is needed.
                database.execSQL("ALTER TABLE profiles ADD COLUMN ageGroup TEXT")
            }
        }

        // v7→v8: 智能出题每日记录表 (PK=profileId+day+expr)
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Room validates this table against SmartQuestionDaily after migrating, so column
                // names, types and nullability must match.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS smart_question_daily (" +
                        "profileId INTEGER NOT NULL, " +
                        "day TEXT NOT NULL, " +
                        "expr TEXT NOT NULL, " +
                        "served INTEGER NOT NULL DEFAULT 1, " +
                        "PRIMARY KEY(profileId, day, expr)" +
                        ")"
                )
            }
        }

        /**
         * Double-checked locking: the volatile read skips the lock once the database is built, and
         * the re-check inside stops two threads from each building one. applicationContext keeps
         * the singleton from holding an Activity.
         */
        fun getInstance(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "math_quiz.db"
            )
                .addMigrations(
                    MIGRATION_2_3, MIGRATION_3_4,
                    MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8
                )
                .fallbackToDestructiveMigrationOnDowngrade()
                .build().also { INSTANCE = it }
        }
    }
}
