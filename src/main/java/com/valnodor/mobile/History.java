/*
 * Collects per-day Android app usage, screen time and network bytes into a local SQLite database
 * and answers range queries over it for display. collect walks each local calendar day from the
 * requested number of days back up to now. For each day, collectDay rebuilds that day's app,
 * screen and hourly totals from UsageStatsManager events and NetworkStatsManager summaries, then
 * merges them into the daily, screens and hours tables. Merging keeps the larger of the stored and
 * new value, so collecting the same day again does not double count. The read methods sum rows
 * between two yyyy-MM-dd day keys, which sort correctly as text.
 */
package com.valnodor.mobile;

import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Local analytics store for Android usage, network and screen sessions. */
public class History extends SQLiteOpenHelper {
    /**
     * Holds one package's totals: foreground ms, opens, and Wi-Fi and mobile bytes. label starts
     * as the package name, and rows() replaces it when the package manager can resolve an app
     * label.
     */
    public static final class Row { public String pkg, label; public long ms, opens, wifi, mobile;
        Row(String p){ pkg=p; label=p; } }

    private final Context context;
    public History(Context c){ super(c,"history.db",null,2); context=c; }

    /**
     * The composite keys (day plus package, day, and day plus hour) are what let CONFLICT_REPLACE
     * overwrite a day's existing row instead of adding a second one.
     */
    @Override public void onCreate(SQLiteDatabase db){
        db.execSQL("CREATE TABLE daily(day TEXT,pkg TEXT,ms INTEGER,opens INTEGER,wifi INTEGER,mobile INTEGER,PRIMARY KEY(day,pkg))");
        db.execSQL("CREATE TABLE screens(day TEXT PRIMARY KEY,ms INTEGER,unlocks INTEGER)");
        db.execSQL("CREATE TABLE hours(day TEXT,hour INTEGER,ms INTEGER,PRIMARY KEY(day,hour))");
    }
    /**
     * A version 1 database already has daily and screens but lacks hours, so creating hours is
     * enough to bring it to the version 2 schema.
     */
    @Override public void onUpgrade(SQLiteDatabase db,int oldV,int newV){
        if(oldV<2)db.execSQL("CREATE TABLE hours(day TEXT,hour INTEGER,ms INTEGER,PRIMARY KEY(day,hour))");
    }

    /**
     * Uses the default time zone, so day boundaries follow the device's local time.
     */
    public static long midnight(long t){ Calendar c=Calendar.getInstance(); c.setTimeInMillis(t); c.set(Calendar.HOUR_OF_DAY,0); c.set(Calendar.MINUTE,0); c.set(Calendar.SECOND,0); c.set(Calendar.MILLISECOND,0); return c.getTimeInMillis(); }
    /**
     * Adds one calendar day rather than 86,400,000 ms, so a local midnight stays on midnight
     * across a daylight-saving change.
     */
    public static long nextDay(long t){ Calendar c=Calendar.getInstance(); c.setTimeInMillis(t); c.add(Calendar.DATE,1); return c.getTimeInMillis(); }
    /**
     * Locale.US keeps the digits ASCII, so the keys compare in date order in the range queries.
     */
    public static String day(long t){ return new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date(t)); }

    public static boolean access(Context c){ AppOpsManager a=c.getSystemService(AppOpsManager.class);
        return a.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,android.os.Process.myUid(),c.getPackageName())==AppOpsManager.MODE_ALLOWED; }

    public static boolean deviceEvents(){ return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P; }

    /**
     * Throws SecurityException when usage access is missing. Example: days=3 at 14:00 on the 10th
     * starts at midnight on the 8th and collects three windows, the last one 00:00 to 14:00. The
     * loop stops when t reaches midnight on the 11th. With days=0 the start is tomorrow's
     * midnight, which is past end, so nothing is collected.
     */
    public synchronized void collect(int days){
        if(!access(context)) throw new SecurityException("Allow Usage access in Settings first");
        long end=System.currentTimeMillis(); Calendar c=Calendar.getInstance(); c.setTimeInMillis(midnight(end)); c.add(Calendar.DATE,-days+1);
        for(long t=c.getTimeInMillis();t<=end;t=nextDay(t)) collectDay(t,Math.min(nextDay(t),end));
    }

    private void collectDay(long start,long end){
        Map<String,Row> rows=new HashMap<>(); Map<String,Long> open=new HashMap<>();
        // Events from the previous day catch sessions that were already running at midnight.
        UsageEvents events=context.getSystemService(UsageStatsManager.class).queryEvents(start-DateUtils.DAY_IN_MILLIS,end);
        // screenOn is -1 while the screen is not known to be interactive. hourly holds screen-on
        // ms per local hour.
        UsageEvents.Event e=new UsageEvents.Event(); long screenMs=0,unlocks=0,screenOn=-1L; long[] hourly=new long[24];
        while(events.hasNextEvent()){
            events.getNextEvent(e); long t=e.getTimeStamp(); String pkg=e.getPackageName(); int type=e.getEventType();
            // putIfAbsent keeps the earliest start if a package resumes again before pausing. The
            // start is clamped to the window start, so a session begun the previous day counts
            // only from midnight, and opens counts only resumes inside the window.
            if(type == UsageEvents.Event.ACTIVITY_RESUMED){ open.putIfAbsent(pkg,Math.max(t,start)); if(t>=start)rows.computeIfAbsent(pkg,Row::new).opens++; }
            else if(type == UsageEvents.Event.ACTIVITY_PAUSED || type == UsageEvents.Event.ACTIVITY_STOPPED){
                // Closes the package's session. A session that ends before the window start adds
                // nothing, and a pause with no open session finds null.
                Long s=open.remove(pkg); if(s!=null&&t>start)rows.computeIfAbsent(pkg,Row::new).ms+=Math.max(0,t-s);
            } else if(type == UsageEvents.Event.SCREEN_INTERACTIVE) screenOn=Math.max(start,t);
            else if(type == UsageEvents.Event.SCREEN_NON_INTERACTIVE || type == UsageEvents.Event.DEVICE_SHUTDOWN || type == UsageEvents.Event.DEVICE_STARTUP){
                // Screen off, shutdown and startup end the screen span and every open app session
                // at t. Spans that ended before the window start are not counted, but the state is
                // still cleared so that later events do not extend them.
                if(screenOn>=0&&t>start){ screenMs+=Math.max(0,t-screenOn); addHourlySpan(hourly,screenOn,t); }
                for(Map.Entry<String,Long> o:open.entrySet()) if(t>start)rows.computeIfAbsent(o.getKey(),Row::new).ms+=Math.max(0,t-o.getValue());
                open.clear(); screenOn=-1L;
            } else if(type == UsageEvents.Event.KEYGUARD_HIDDEN && t>=start) unlocks++;
        }
        // A screen still on after the last event counts up to end, which for today is the current
        // time.
        if(screenOn>=0){ screenMs+=Math.max(0,end-screenOn); addHourlySpan(hourly,screenOn,end); }
        for(Map.Entry<String,Long> o:open.entrySet())rows.computeIfAbsent(o.getKey(),Row::new).ms+=Math.max(0,end-o.getValue());
        // Caps each app at the window length, because separately timed sessions can overlap.
        for(Row r:rows.values()) r.ms=Math.min(r.ms,end-start);
        // Traffic can create rows for packages that had no foreground use.
        addNetwork(rows,NetworkCapabilities.TRANSPORT_WIFI,start,end,true); addNetwork(rows,NetworkCapabilities.TRANSPORT_CELLULAR,start,end,false);
        // One transaction covers the whole day, so if it fails the day's tables are left as they
        // were.
        SQLiteDatabase db=getWritableDatabase(); db.beginTransaction();
        try{
            // Each column takes the larger of the stored and new value. Example: stored ms
            // 3,600,000 and new ms 3,000,000 keeps 3,600,000, so a later run never lowers a total.
            for(Row r:rows.values()){ String day=day(start); try(Cursor c=db.rawQuery("SELECT ms,opens,wifi,mobile FROM daily WHERE day=? AND pkg=?",new String[]{day,r.pkg})){ if(c.moveToFirst()){r.ms=Math.max(r.ms,c.getLong(0));r.opens=Math.max(r.opens,c.getLong(1));r.wifi=Math.max(r.wifi,c.getLong(2));r.mobile=Math.max(r.mobile,c.getLong(3));}} ContentValues v=new ContentValues(); v.put("day",day);v.put("pkg",r.pkg);v.put("ms",r.ms);v.put("opens",r.opens);v.put("wifi",r.wifi);v.put("mobile",r.mobile); db.insertWithOnConflict("daily",null,v,SQLiteDatabase.CONFLICT_REPLACE); }
            try(Cursor c=db.rawQuery("SELECT ms,unlocks FROM screens WHERE day=?",new String[]{day(start)})){if(c.moveToFirst()){screenMs=Math.max(screenMs,c.getLong(0));unlocks=Math.max(unlocks,c.getLong(1));}}
            ContentValues s=new ContentValues(); s.put("day",day(start));s.put("ms",screenMs);s.put("unlocks",unlocks); db.insertWithOnConflict("screens",null,s,SQLiteDatabase.CONFLICT_REPLACE);
            // All 24 hours are written, including zeros, each one merged with its stored value.
            for(int h=0;h<24;h++){try(Cursor c=db.rawQuery("SELECT ms FROM hours WHERE day=? AND hour=?",new String[]{day(start),""+h})){if(c.moveToFirst())hourly[h]=Math.max(hourly[h],c.getLong(0));} ContentValues v=new ContentValues();v.put("day",day(start));v.put("hour",h);v.put("ms",hourly[h]);db.insertWithOnConflict("hours",null,v,SQLiteDatabase.CONFLICT_REPLACE);}
            // Without this call, endTransaction rolls back every write above.
            db.setTransactionSuccessful();
        } finally{ db.endTransaction(); }
    }

    /**
     * Splits [start, end) at local hour boundaries. Example: 09:40 to 11:15 adds 20 minutes to
     * hour 9, 60 to hour 10 and 15 to hour 11. The break stops the loop if a step makes no
     * progress.
     */
    private void addHourlySpan(long[] hourly,long start,long end){
        while(start<end){ Calendar c=Calendar.getInstance(); c.setTimeInMillis(start); int h=c.get(Calendar.HOUR_OF_DAY); c.set(Calendar.MINUTE,0); c.set(Calendar.SECOND,0); c.set(Calendar.MILLISECOND,0); c.add(Calendar.HOUR_OF_DAY,1); long next=Math.min(end,c.getTimeInMillis()); if(next<=start) break; hourly[h]+=next-start; start=next; }
    }

    /**
     * Builds a uid-to-package map. A uid shared by more than one installed package is named "uid:N
     * (shared)", and bucket uids not in the map become "uid:N". SecurityException and
     * IllegalStateException propagate unchanged, and any other failure is wrapped in
     * IllegalStateException.
     */
    private void addNetwork(Map<String,Row> rows,int transport,long start,long end,boolean wifi){
        NetworkStatsManager m=context.getSystemService(NetworkStatsManager.class);
        Map<Integer,String> uids=new HashMap<>(); for(ApplicationInfo a:context.getPackageManager().getInstalledApplications(0)){String existing=uids.get(a.uid);uids.put(a.uid,existing==null?a.packageName:"uid:"+a.uid+" (shared)");}
        try(NetworkStats stats=m.querySummary(transport,null,start,end)){
            NetworkStats.Bucket b=new NetworkStats.Bucket();
            while(stats.hasNextBucket()){stats.getNextBucket(b);Row r=rows.computeIfAbsent(uids.getOrDefault(b.getUid(),"uid:"+b.getUid()),Row::new);long bytes=b.getRxBytes()+b.getTxBytes();if(wifi)r.wifi+=bytes;else r.mobile+=bytes;}
        } catch(SecurityException|IllegalStateException e){throw e;} catch(Exception e){throw new IllegalStateException("Android could not supply network statistics",e);}
    }

    /**
     * The sort text only selects one of three fixed SQL expressions ("Data", "Opens", or time for
     * anything else), so it is never placed into the query itself. The search is a
     * case-insensitive substring match on label plus package, and an empty search matches every
     * row.
     */
    public List<Row> rows(String from,String to,String search,String sort){ List<Row>r=new ArrayList<>(); String order=sort.equals("Data")?"SUM(wifi+mobile)":sort.equals("Opens")?"SUM(opens)":"SUM(ms)";
        try(Cursor c=getReadableDatabase().rawQuery("SELECT pkg,SUM(ms),SUM(opens),SUM(wifi),SUM(mobile) FROM daily WHERE day>=? AND day<=? GROUP BY pkg ORDER BY "+order+" DESC",new String[]{from,to})){
            while(c.moveToNext()){ Row row=new Row(c.getString(0));row.ms=c.getLong(1);row.opens=c.getLong(2);row.wifi=c.getLong(3);row.mobile=c.getLong(4); try{row.label=context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(row.pkg,0)).toString();}catch(Exception ignored){} if((row.label+" "+row.pkg).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))r.add(row);} }
        return r; }

    public long[] screen(String from,String to){ try(Cursor c=getReadableDatabase().rawQuery("SELECT SUM(ms),SUM(unlocks) FROM screens WHERE day>=? AND day<=?",new String[]{from,to})){return c.moveToFirst()?new long[]{c.getLong(0),c.getLong(1)}:new long[2];}}
    /**
     * Returns one entry per stored day in date order, as day, ms and unlocks strings.
     */
    public List<String[]> trend(String from,String to){List<String[]>r=new ArrayList<>();try(Cursor c=getReadableDatabase().rawQuery("SELECT day,ms,unlocks FROM screens WHERE day>=? AND day<=? ORDER BY day",new String[]{from,to})){while(c.moveToNext())r.add(new String[]{c.getString(0),c.getString(1),c.getString(2)});}return r;}
    /**
     * Returns all 24 hours labelled "HH:00", with per-hour totals summed across the range. Hours
     * that have no stored rows stay 0.
     */
    public List<String[]> hours(String from,String to){List<String[]>r=new ArrayList<>();long[] totals=new long[24];try(Cursor c=getReadableDatabase().rawQuery("SELECT hour,SUM(ms) FROM hours WHERE day>=? AND day<=? GROUP BY hour",new String[]{from,to})){while(c.moveToNext())totals[c.getInt(0)]=c.getLong(1);}for(int h=0;h<24;h++)r.add(new String[]{String.format(Locale.US,"%02d:00",h),""+totals[h],"0"});return r;}
    /**
     * Shows whole minutes only. Example: 5,430,000 ms is 90 minutes, which gives "1h 30m".
     */
    public static String time(long ms){long m=ms/60000L;return m/60+"h "+(m%60)+"m";}
    /**
     * Switches to GB at 1,073,741,824 bytes. Below that it shows MB, for example 5,242,880 gives
     * "5.0 MB".
     */
    public static String bytes(long b){return b>=1073741824L?String.format(Locale.US,"%.2f GB",b/1073741824.0):String.format(Locale.US,"%.1f MB",b/1048576.0);}
}
