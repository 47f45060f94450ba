/*
 * Keeps recorded tracks, their GPS points, photos and notes in a local SQLite database and
 * publishes a full snapshot of them as a StateFlow. Every write goes through a synchronized method
 * and ends with refresh(), which re-reads all three tables and replaces the whole state. Checks on
 * the active track and on pending photos read that snapshot, so they depend on refresh having run
 * after the last write. Photo images are stored as files named after the photo id, beside the rows
 * that describe them.
 */
package app.welvabex

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.CancellationSignal
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TrackStore private constructor(context: Context) :
    SQLiteOpenHelper(context, "tracks.db", null, 3) {
    /**
     * Used only by routeCover, which opens its own read-only connection to the same file.
     */
    private val databasePath = context.getDatabasePath("tracks.db").path
    /**
     * Created when the store is built, so later writes into it need no directory check.
     */
    private val photoDirectory = File(context.filesDir, "photos").apply { mkdirs() }
    /**
     * Replaced as a whole by refresh and only has its message changed by message(); callers see it
     * read-only through state.
     */
    private val mutable = MutableStateFlow(RecorderState())
    val state: StateFlow<RecorderState> = mutable.asStateFlow()

    init {
        setWriteAheadLoggingEnabled(true)
        // Tracks left in "recording" by a previous process are closed at their last point.
        writableDatabase.execSQL("UPDATE tracks SET status='interrupted', ended=COALESCE((SELECT MAX(time) FROM points WHERE track_id=tracks.id), started) WHERE status='recording'")
        refresh()
        // Remove photo files that no longer belong to any stored photo.
        val keep = state.value.photos.map { "${it.id}.jpg" }.toSet()
        photoDirectory.listFiles()?.filterNot { it.name in keep }?.forEach { it.delete() }
    }

    /**
     * Foreign keys are enforced, which is why delete removes points, photos and notes before the
     * track row.
     */
    override fun onConfigure(db: SQLiteDatabase) = db.setForeignKeyConstraintsEnabled(true)
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE tracks(id INTEGER PRIMARY KEY, started INTEGER NOT NULL, ended INTEGER, status TEXT NOT NULL)")
        db.execSQL("CREATE TABLE points(id INTEGER PRIMARY KEY, track_id INTEGER NOT NULL REFERENCES tracks(id), time INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, segment INTEGER NOT NULL, accuracy REAL, speed REAL, ellipsoid REAL, msl REAL)")
        db.execSQL("CREATE INDEX points_track ON points(track_id, id)")
        // Photos must exist before createAnnotations, because it alters that table to add
        // description.
        createPhotos(db)
        createAnnotations(db)
    }

    /**
     * Steps are cumulative: upgrading from version 1 to 3 runs both, first creating photos and
     * then adding description and the notes table.
     */
    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {
        if (old < 2) createPhotos(db)
        if (old < 3) createAnnotations(db)
    }

    private fun createAnnotations(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE photos ADD COLUMN description TEXT NOT NULL DEFAULT ''")
        db.execSQL("CREATE TABLE notes(id TEXT PRIMARY KEY, track_id INTEGER NOT NULL REFERENCES tracks(id), time INTEGER NOT NULL, text TEXT NOT NULL, location_time INTEGER, lat REAL, lon REAL, accuracy REAL)")
        db.execSQL("CREATE INDEX notes_track ON notes(track_id)")
    }

    @Synchronized
    fun saveNote(trackId: Long, text: String, time: Long, existing: TripNote? = null) {
        val value = text.trim()
        // The 1 to 2000 limit applies to the trimmed text, so input made only of spaces is
        // rejected.
        require(value.isNotEmpty() && value.length <= 2000) { "请写下 1–2000 字的笔记" }
        if (existing != null) {
            // An edit must name a note that is already in the snapshot and belongs to the same
            // track; a new note is only allowed while that track is being recorded.
            check(existing.trackId == trackId && state.value.notes.any { it.id == existing.id }) { "笔记不存在" }
        } else check(state.value.active?.id == trackId) { "请在记录时添加笔记" }
        // An edited note keeps its stored location, because only text is put into the update
        // values below.
        val point = if (existing != null) existing.location else Journey.photoPosition(points(trackId), time)
        val values = ContentValues().apply {
            put("text", value)
            if (existing == null) {
                put("id", UUID.randomUUID().toString())
                put("track_id", trackId)
                put("time", time)
                point?.let {
                    put("location_time", it.time)
                    put("lat", it.lat)
                    put("lon", it.lon)
                    put("accuracy", it.accuracy)
                }
            }
        }
        if (existing == null) writableDatabase.insertOrThrow("notes", null, values)
        else check(writableDatabase.update("notes", values, "id=?", arrayOf(existing.id)) == 1)
        refresh(state.value.message)
    }

    @Synchronized
    fun describePhoto(id: String, text: String) {
        // The length limit is applied before trimming, while the stored value is trimmed.
        require(text.length <= 5000) { "描述过长" }
        // Pending photos are excluded, so a photo can only be described once it has been
        // completed.
        val updated = writableDatabase.update("photos", ContentValues().apply { put("description", text.trim()) }, "id=? AND pending=0", arrayOf(id))
        check(updated == 1) { "照片不存在" }
        refresh(state.value.message)
    }

    private fun createPhotos(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE photos(id TEXT PRIMARY KEY, track_id INTEGER NOT NULL REFERENCES tracks(id), requested INTEGER NOT NULL, captured INTEGER, time_source TEXT NOT NULL, location_time INTEGER, lat REAL, lon REAL, accuracy REAL, pending INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX photos_track ON photos(track_id)")
    }

    /**
     * An id that does not parse as a UUID makes require(false) throw IllegalArgumentException
     * before any path is built.
     */
    fun photoFile(id: String) = runCatching { UUID.fromString(id) }.onFailure { require(false) }.let { File(photoDirectory, "$id.jpg") }

    @Synchronized
    fun preparePhoto(trackId: Long): TripPhoto {
        check(state.value.active?.id == trackId) { "请先开始记录" }
        // Only one photo may be pending at a time; completePhoto or a failed capture must clear it
        // first.
        check(state.value.photos.none { it.pending }) { "请先处理未完成的照片" }
        val photo = TripPhoto(UUID.randomUUID().toString(), trackId, System.currentTimeMillis(), null, "camera-launch-estimate", null, true)
        writableDatabase.insertOrThrow("photos", null, ContentValues().apply {
            put("id", photo.id); put("track_id", trackId); put("requested", photo.requestedAt)
            put("time_source", photo.timeSource); put("pending", 1)
        })
        refresh(state.value.message)
        return photo
    }

    @Synchronized
    fun completePhoto(id: String, success: Boolean) {
        // An unknown or already completed id is ignored silently.
        val photo = state.value.photos.firstOrNull { it.id == id && it.pending } ?: return
        val file = photoFile(id)
        if (!success) {
            // On failure both the row and any partly written file are removed.
            writableDatabase.delete("photos", "id=?", arrayOf(id)); file.delete(); refresh(state.value.message); return
        }
        // If the file cannot be read, this throws and leaves the row pending, so the caller can
        // retry completePhoto.
        check(PhotoMedia.readable(file)) { "照片尚未保存完整，可以重试或放弃" }
        val (time, source) = PhotoMedia.captureTime(file, photo.requestedAt, System.currentTimeMillis())
        // Location is derived from the track's points at the capture time that PhotoMedia
        // resolved, not at the request time.
        val point = Journey.photoPosition(points(photo.trackId), time)
        writableDatabase.update("photos", ContentValues().apply {
            put("captured", time); put("time_source", source); put("pending", 0)
            point?.let {
                put("location_time", it.time); put("lat", it.lat); put("lon", it.lon); put("accuracy", it.accuracy)
            }
        }, "id=?", arrayOf(id))
        refresh("照片已保存")
    }

    @Synchronized fun start(): Long {
        // If a track is already active, its id is returned and no new track is created.
        state.value.active?.let { return it.id }
        val id = writableDatabase.insertOrThrow("tracks", null, ContentValues().apply {
            put("started", System.currentTimeMillis()); put("status", "recording")
        })
        refresh("正在确定你的位置…")
        return id
    }

    @Synchronized fun finish(status: String = "complete", message: String = "轨迹已保存在本机") {
        // With no active track only the message changes.
        state.value.active?.let {
            writableDatabase.update("tracks", ContentValues().apply {
                put("ended", System.currentTimeMillis()); put("status", status)
            }, "id=?", arrayOf(it.id.toString()))
        }
        refresh(message)
    }

    @Synchronized fun add(id: Long, p: Sample) {
        // Invalid samples and samples for a track other than the active one are dropped without
        // error.
        if (!Gpx.isValid(p) || state.value.active?.id != id) return
        writableDatabase.insertOrThrow("points", null, ContentValues().apply {
            put("track_id", id); put("time", p.time); put("lat", p.lat); put("lon", p.lon)
            put("segment", p.segment); put("accuracy", p.accuracy); put("speed", p.speed)
            put("ellipsoid", p.ellipsoidAltitude); put("msl", p.mslAltitude)
        })
        refresh("正在记录，锁屏后也会继续")
    }

    @Synchronized fun delete(id: Long) {
        // The photo file list is taken before the transaction and used only after a commit, so a
        // refused delete leaves the files in place.
        val files = state.value.photos.filter { it.trackId == id }.map { photoFile(it.id) }
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.rawQuery("SELECT status FROM tracks WHERE id=?", arrayOf(id.toString())).use { cursor ->
                if (cursor.moveToFirst() && cursor.getString(0) == "recording") error("请先结束记录，再删除轨迹")
            }
            db.delete("points", "track_id=?", arrayOf(id.toString()))
            db.delete("photos", "track_id=?", arrayOf(id.toString()))
            db.delete("notes", "track_id=?", arrayOf(id.toString()))
            db.delete("tracks", "id=?", arrayOf(id.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        files.forEach { it.delete() }
        // The current message is kept while another track is still recording.
        refresh(if (state.value.active != null) state.value.message else "轨迹已删除")
    }
    @Synchronized fun message(message: String) { mutable.value = mutable.value.copy(message = message) }

    @Synchronized private fun refresh(message: String = "准备出发") {
        val tracks = ArrayList<Track>()
        // The column indexes follow the table order id, started, ended, status, followed by the
        // computed count at index 4.
        readableDatabase.rawQuery("SELECT t.*, (SELECT COUNT(*) FROM points p WHERE p.track_id=t.id) AS count FROM tracks t ORDER BY id DESC", null).use { c -> while (c.moveToNext()) tracks += Track(c.getLong(0), c.getLong(1), if (c.isNull(2)) null else c.getLong(2), c.getString(3), c.getInt(4)) }
        val photos = ArrayList<TripPhoto>()
        // A stored location becomes a Sample with segment 0 and no speed or altitudes.
        readableDatabase.rawQuery("SELECT id,track_id,requested,captured,time_source,location_time,lat,lon,accuracy,pending,description FROM photos ORDER BY requested", null).use { c -> while (c.moveToNext()) photos += TripPhoto(c.getString(0), c.getLong(1), c.getLong(2), if (c.isNull(3)) null else c.getLong(3), c.getString(4), if (c.isNull(5)) null else Sample(c.getLong(5), c.getDouble(6), c.getDouble(7), 0, if (c.isNull(8)) null else c.getFloat(8), null, null, null), c.getInt(9) == 1, c.getString(10)) }
        val notes = ArrayList<TripNote>()
        readableDatabase.rawQuery("SELECT id,track_id,time,text,location_time,lat,lon,accuracy FROM notes ORDER BY time", null).use { c -> while (c.moveToNext()) notes += TripNote(c.getString(0), c.getLong(1), c.getLong(2), c.getString(3), if (c.isNull(4)) null else Sample(c.getLong(4), c.getDouble(5), c.getDouble(6), 0, if (c.isNull(7)) null else c.getFloat(7), null, null, null)) }
        mutable.value = RecorderState(tracks, message, photos, notes)
    }

    fun routeCover(id: Long, cancellation: CancellationSignal): RouteCoverGeometry {
        cancellation.throwIfCanceled()
        // A separate read-only connection is used without taking the store's lock, so a long read
        // does not block recording; cancellation is checked on every row.
        return SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY).use { RouteCoverGeometry(readPoints(it, id, cancellation), cancellation::throwIfCanceled) }
    }
    fun points(id: Long): List<Sample> = synchronized(this) { readPoints(readableDatabase, id) }
    private fun readPoints(db: SQLiteDatabase, id: Long, cancellation: CancellationSignal? = null): List<Sample> = ArrayList<Sample>().also { out ->
        db.rawQuery("SELECT time,lat,lon,segment,accuracy,speed,ellipsoid,msl FROM points WHERE track_id=? ORDER BY id", arrayOf(id.toString()), cancellation).use { c ->
            while (c.moveToNext()) { cancellation?.throwIfCanceled(); out += Sample(c.getLong(0), c.getDouble(1), c.getDouble(2), c.getInt(3), if (c.isNull(4)) null else c.getFloat(4), if (c.isNull(5)) null else c.getFloat(5), if (c.isNull(6)) null else c.getDouble(6), if (c.isNull(7)) null else c.getDouble(7)) }
        }
    }
    companion object {
        @Volatile private var instance: TrackStore? = null
        /**
         * The lock is taken only while instance is null; the application context is stored so the
         * singleton does not keep the caller's context.
         */
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: TrackStore(context.applicationContext).also { instance = it }
        }
    }
}
