/*
 * Runs the game as a NativeActivity and gives the native library Java-side services: file storage,
 * device details, opening URLs and all audio. onCreate passes config values to native code, logs
 * CPU and build details, and points native code at a pack file inside the APK. Audio must be
 * loaded with soundLoad before it can play. Sound ids 99 to 110 go to one of twelve MediaPlayer
 * music tracks through sidMusicTable, and ids 0 to 19 go to SoundPool effects in soundTable. The
 * pause, resume and stop calls work on both groups.
 */
package com.elritia.hockeynations2011thddemo;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TouchpadNAActivity extends NativeActivity {

    static {
        // Runs when the class is initialised, so the native methods below are bound before
        // onCreate calls any of them.
        System.loadLibrary("hockeynations2011");
    }
    /**
     * Reads /proc/cpuinfo through cat and sets native config 2 or 3 to 1 when "vfp" or "neon"
     * appears. Both can be set. If the read fails, cpuInfo stays empty and neither is set.
     */
    private static String logCpuInfo() {
        // Starting empty means a failed read leaves nothing for the feature checks below to match.
        String cpuInfo = "";
        try {
            String[] arg = new String[2];
            arg[0] = "/system/bin/cat";
            arg[1] = "/proc/cpuinfo";
            ProcessBuilder cmd = new ProcessBuilder(arg);

            Process p = cmd.start();
            InputStream in = p.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Appends each chunk read until end of stream, so output longer than the 1024-byte
            // buffer is kept whole.
            while ((count = in.read(buffer)) != -1) {
                cpuInfo = cpuInfo + new String(buffer, 0, count);
            }
            in.close();
            p.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        System.out.println("----- CPUInfo -----");
        System.out.println(cpuInfo);
        System.out.println("BOARD "+Build.BOARD);
        System.out.println("BRAND "+Build.BRAND);
        System.out.println("CPU "+Build.CPU_ABI);
        System.out.println("DEVICE "+Build.DEVICE);
        System.out.println("DISPLAY "+Build.DISPLAY);
        System.out.println("FINGERPRINT "+Build.FINGERPRINT);
        System.out.println("HOST "+Build.HOST);
        System.out.println("ID "+Build.ID);
        System.out.println("MANU "+Build.MANUFACTURER);
        System.out.println("MODEL "+Build.MODEL);
        System.out.println("PRODUCT "+Build.PRODUCT);
        System.out.println("TAGS "+Build.TAGS);
        // These checks run after onCreate has sent its own config values, so they add to what was
        // set there.
        if(cpuInfo.contains("vfp")) nativeProjectCfg(2,1);
        if(cpuInfo.contains("neon")) nativeProjectCfg(3,1);
        
        // The printed values are the heap ceiling and the heap now allocated, not a free amount.
        long maxMemory = Runtime.getRuntime().maxMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        System.out.println("Free memory="+maxMemory+" total="+totalMemory);
        return cpuInfo;
    }
    
    
    /**
     * This class calls it with ids 1 to 5 and values 0 or 1.
     */
    public static native void nativeProjectCfg(int id,int value);
    public native void nativePlip(int value,int value2);

    /**
     * Static, and set again by soundPlay and soundVol each time they handle an effect.
     */
    private static AudioManager audioManager;
    
    /**
     * Set only by the prepared and completion listeners. It blocks music start only while
     * prepareAsync is true.
     */
    boolean musicReady = false;
    private boolean prepareAsync = false;
    
    /**
     * Indexed by music id 0 to 11, which convertSidToMusicID derives from sids. A slot stays null
     * if soundLoad has not run or its create failed.
     */
    private MediaPlayer [] musicPlayers=new MediaPlayer[12];
    private SoundPool soundPool;
    private OnPreparedListener preparedListener; 
    private OnCompletionListener completionListener;
    


    /**
     * Pairs of sound id and music index. For example, sid 101 maps to music index 2, which is the
     * player soundLoad creates from music_break1.
     */
    private final static int [] sidMusicTable=new int [] {99,0,
                                                        100,1,
                                                        101,2,
                                                        102,3,
                                                        103,4,
                                                        104,5,
                                                        105,6,
                                                        106,7,
                                                        107,8,
                                                        108,9,
                                                        109,10,
                                                        110,11
                                                        };
    
    
    // Four ints per sound: pool id, stream id, resource id, loop count
    private final static int [] soundTable=new int [] 
            {
        -1,0,R.raw.puck_hit1,0,
        -1,0,R.raw.puck_hit2,0,
        -1,0,R.raw.puck_hit3,0,
        -1,0,R.raw.puck_drop,0,
        -1,0,R.raw.puck_hitting_post,0,
        -1,0,R.raw.puck_on_boards,0,
        -1,0,R.raw.puck_on_glass,0,
        -1,0,R.raw.stick_hitting_stick,0,
        -1,0,R.raw.player_falling_on_ice,0,
        -1,0,R.raw.goal_scored_1,0,
        -1,0,R.raw.end_of_period,0,
        -1,0,R.raw.penaltywhistle,0,
        -1,0,R.raw.skate_on_ice1,0,
        -1,0,R.raw.skate_on_ice2,0,
        -1,0,R.raw.skate_on_ice3,0,
        -1,0,R.raw.skate_on_ice4,0,
        -1,0,R.raw.skate_on_ice5,0,
        -1,0,R.raw.hit_block,0,
        -1,0,R.raw.opponent_being_hit,0,
        -1,0,R.raw.you_being_hit,0
            };
    

    /**
     * Static, one flag per music slot. soundPauseAll sets a flag when it pauses a playing track,
     * so soundResumeAll restarts only those tracks.
     */
    private static boolean [] pausedFlags=new boolean[12];
    
    /**
     * Returns true only when the display reports rotation 0. Any other rotation returns false.
     */
    public boolean isDefaultDeviceOrientationLandscape() {
        boolean rc=false;
        final Display display=((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        final int rotation=display.getOrientation();
        if(rotation==0) rc=true;
        return rc;
    }

    
    public void checkSlider() {
        // Writes the same config value that onCreate sets for id 5.
        nativeProjectCfg(5,0);
    }
    
    
    public void javaAppExit() {
        System.exit(0);
    }

    /**
     * Reports success without using any of its arguments.
     */
    public boolean javaHTTPConnection(int transData,int transDataLength,String text,byte[] data) {

        return(true);
    }
    
    public byte[] javaReadRMS(String name) {
        // Stays null if the file is missing or any step throws, so callers must handle a null
        // result.
        byte[] rc=null;
        try {
            final FileInputStream fis=openFileInput(name);
            try {
                // The file size decides the array length, and one read call fills it.
                final long sz=fis.getChannel().size();
                rc=new byte[(int)sz];
                fis.read(rc,0,(int)sz);
            } finally {
                fis.close();
            }
        } catch (Exception e) {
        }
        return rc;
    }
    
    public boolean javaWriteRMS(String name,byte[] data,int sizeInBytes) {
        boolean rc=false;
        try {
            // MODE_PRIVATE replaces any existing file of this name.
            FileOutputStream fos=openFileOutput(name,MODE_PRIVATE);
            try {
                fos.write(data,0,sizeInBytes);
            } finally {
                fos.close();
            }
            // Reached only if the write and the close both finished without an exception.
            rc=true;
        } catch (Exception e) {
        }
        return rc;
    }

    public void javaSoundInit(byte[] data,String text1,String text2,String text3,int value1,int value2,int value3) {
    }
    
    public String javaGetVolume() {
        // Begins with a fixed prefix. Each identifier below is appended only if its lookup works,
        // so a failure drops that part and keeps the rest.
        String rc="1543";
        try {
            final TelephonyManager tm=(TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            // If this call throws, the SIM serial below is skipped too, because both sit in one
            // try block.
            String id=tm.getDeviceId();
            rc=rc+id;
            id=tm.getSimSerialNumber();
            rc=rc+id;
        } catch (Exception e) {}
        try {
            // Runs in its own try block, so the Android ID is still added when the telephony
            // lookups fail.
            String androidId = Secure.getString(this.getContentResolver(), Secure.ANDROID_ID);
            rc=rc+androidId;
        } catch (Exception e) {}
        return rc;
    }
    public String javaGetModel() {
        String rc=null;
        try {
            rc=Build.MODEL;
        } catch (Exception e) {}
        return rc;
    }
    public String javaGetMake() {
        String rc=null;
        try {
            rc=Build.MANUFACTURER;
        } catch (Exception e) {}
        return rc;
    }
    public void javaWebView(String urlText) {
        try {
            // Lets the system pick an app for the URL. Exceptions, such as having no app to handle
            // it, are swallowed.
            final Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(urlText));
            startActivity(intent);
        } catch (Exception e) {
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the hardware volume keys change the music stream, which both the music and the
        // effects play on and read their volume from.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        nativeProjectCfg(1,0);
        nativeProjectCfg(4,0);
        nativeProjectCfg(5,0);
        audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // The listeners are built only in async mode. soundStop then re-prepares players
        // asynchronously, and soundPlay waits for musicReady.
        if (prepareAsync) {	
		    preparedListener = new OnPreparedListener() {
		        public final void onPrepared(MediaPlayer mp) { musicReady = true;}
		    };
		    
		    completionListener = new OnCompletionListener() {
		        public final void onCompletion(MediaPlayer mp ) 
		        {
		            // Looping tracks restart from the start. Other tracks stop, and musicReady is
		            // cleared so async mode will not start them again until they are prepared.
		            if (mp.isLooping())
		            {
		                mp.seekTo(0);
		                mp.start();
		            }
		            else
		            {
		                mp.stop(); 
		                musicReady=false;
		            }
		        }
		    };
        }
        logCpuInfo();
        // Runs after the config and CPU flags are sent, so they are in place when native code
        // mounts the pack.
        mountAssetFileSystem("packres.png");
        
    }
    
    public void soundLoad() 
    {
        // The null checks make a second soundLoad call a no-op for each part that already exists.
        if (soundPool==null)
        {
            // Allows up to 16 effect streams at once, all on the music stream.
            soundPool= new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
            
            final int nSounds=20;
            int offset=0;
            for(int s=0;s<nSounds;s++) 
            {
                // Clears the pool id and stream id before loading, so a slot whose resource id is
                // 0 stays marked as not loaded.
                soundTable[offset + 0] = -1;
                soundTable[offset + 1] = 0;
                if(soundTable[offset + 2]!=0)
                {
                    // Stores the pool id that soundPlay, soundStop, soundVol and soundUnload later
                    // look up at offset + 0.
                    soundTable[offset + 0] = soundPool.load(this, soundTable[offset + 2],1);
                    System.out.println("loaded sound "+s);   
                }
                offset+=4;
            }
        }

        if(musicPlayers[0]==null)
        {
                // All twelve creates share one try block, so an exception skips every player after
                // it. Any create that returns null instead leaves just that slot empty.
                try {
                    musicPlayers[0]=MediaPlayer.create(getApplicationContext(),R.raw.theme);

                    musicPlayers[1]=MediaPlayer.create(getApplicationContext(),R.raw.music_skate_out);
                    musicPlayers[2]=MediaPlayer.create(getApplicationContext(), R.raw.music_break1);
                    musicPlayers[3]=MediaPlayer.create(getApplicationContext(), R.raw.music_break2);
                    musicPlayers[4]=MediaPlayer.create(getApplicationContext(), R.raw.music_break3);
                    musicPlayers[5]=MediaPlayer.create(getApplicationContext(), R.raw.music_break4);

                    musicPlayers[6]=MediaPlayer.create(getApplicationContext(), R.raw.newcrowdrep);
                    musicPlayers[7]=MediaPlayer.create(getApplicationContext(), R.raw.players_coming_on_ice);
                    musicPlayers[8]=MediaPlayer.create(getApplicationContext(), R.raw.newcrowdgoal);
                    musicPlayers[9]=MediaPlayer.create(getApplicationContext(), R.raw.newcrowdoh);
                    musicPlayers[10]=MediaPlayer.create(getApplicationContext(), R.raw.newcrowdclap);
                    musicPlayers[11]=MediaPlayer.create(getApplicationContext(), R.raw.newcrowdsing);

                } catch (Exception e) {
                }
           }
    }

    public void soundUnload()
    {
        if (soundPool!=null)
        {
                final int nSounds=20;
                int offset=0;
                for(int s=0;s<nSounds;s++)
                {
                    // Only loaded slots are unloaded, and each is marked -1 so later effect calls
                    // return early.
                    if (soundTable[offset+0] >= 0)
                    {
                        soundPool.unload(soundTable[offset+0]);
                        soundTable[offset+0]=-1;
                    }
                    offset+=4;
                }
                soundPool.release();
                soundPool=null;
        }

        // Music players are stopped and prepared again through soundStop, not released, so they
        // stay usable after the pool is gone.
        for(int m=0;m<musicPlayers.length;m++) {
            if(musicPlayers[m]!=null) {
                soundStop(convertMusicIDToSid(m));
            }
        }
    }

    private boolean mountAssetFileSystem(String packfilename) {
        boolean rc=false;
        try {
            final ApplicationInfo ai=getPackageManager().getApplicationInfo(getPackageName(),0);
            // Gives the pack's byte offset and length inside the APK file. openFd works only when
            // the asset is stored uncompressed.
            final AssetFileDescriptor afd=getAssets().openFd(packfilename);
            // The ints passed here are the APK path, the offset and the length, so native code can
            // read the pack straight from the APK.
            rc=nativeSetFileSystem(ai.sourceDir,(int)afd.getStartOffset(),(int)afd.getLength());
            afd.close();
        } catch (Exception e) {
        }
        return rc;
    }

    private static native boolean nativeSetFileSystem(String loc,int ofs,int sz);

    
    public void soundStopAll()
    {
        if (soundPool!=null)
        {
                final int nSounds=20;
                int offset=0;
                for(int s=0;s<nSounds;s++)
                {
                    // A stream id of 0 means nothing is playing in that slot. Resetting it to 0
                    // keeps pause and resume from touching a stopped stream.
                    if (soundTable[offset+0] >= 0 && soundTable[offset+1] != 0)
                    {
                        soundPool.stop(soundTable[offset+1]);
                        soundTable[offset+1]=0;
                    }
                    offset+=4;
                }
        }
        
        
        for(int m=0;m<musicPlayers.length;m++) {
            if(musicPlayers[m]!=null) {
                soundStop(convertMusicIDToSid(m));
                
                
            }
        }
    }

    public int convertMusicIDToSid(int musicId)
    {
        int found=-1;
        // Linear search over the twelve pairs. For example, music id 2 returns sid 101, and an
        // unmapped id returns -1.
        for(int s=0;s<12;s++) {
            if(musicId==sidMusicTable[s*2+1]) {found=sidMusicTable[s*2];break;}
        }
        return found;
    }
    public int convertSidToMusicID(int sid)
    {
        int found=-1;
        for(int s=0;s<12;s++) {
            // For example, sid 105 returns music id 6. Effect sids 0 to 19 are not in the table
            // and return -1, which sends callers to the SoundPool path.
            if(sid==sidMusicTable[s*2]) {found=sidMusicTable[s*2+1];break;}
        }
        return found;
    }
    
    public void soundPauseAll()
    {
        if (soundPool!=null)
        {

               
                final int nSounds=20;
                int offset=0;
                for(int s=0;s<nSounds;s++)
                {
                    if (soundTable[offset+0] >= 0 && soundTable[offset+1] != 0)
                    {
                        soundPool.pause(soundTable[offset+1]);
                    }
                    offset+=4;
                }
        }
        
        for(int m=0;m<musicPlayers.length;m++) {
            if(musicPlayers[m]!=null) {
                // Records whether each track was playing, so a track that was already stopped is
                // not started again on resume.
                if(musicPlayers[m].isPlaying()) {
                        musicPlayers[m].pause();
                        pausedFlags[m]=true;
                } else {
                    pausedFlags[m]=false;
                }
            }
        }
        
        
    }
	public void soundPlay(int sid ,int vol ,int loop ,int tm )
	{
	    final int musicId=convertSidToMusicID(sid);
	    if(musicId!=-1) {
	        if(musicPlayers[musicId]!=null) {
	            
                // Music ignores the loop and tm arguments. It always restarts from the beginning
                // and loops.
                soundVol(sid,vol);
	            musicPlayers[musicId].seekTo(0);
                    musicPlayers[musicId].setLooping(true);
	            if(prepareAsync) {	
                    // In async mode, start is skipped until the prepared listener has set
                    // musicReady.
                    if(musicReady) musicPlayers[musicId].start();
	            } else {
	                musicPlayers[musicId].start();
	            }
	        }
	        
	    } else if(soundPool!=null)
	    {
	        // Effects use four ints each, so sid=3 reads pool id at 12, stream id at 13, resource at
	        // 14 and loop count at 15. Only ids 0 to 19 pass the check below.
	        final int offset=sid*4;
	        
	        if (sid < 0 || sid >= 20 || soundTable[offset + 0] < 0) return;
	            AudioManager audioMgr = audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	            int volCtr=audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	            int volMax=audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	            // Scales by the device's music volume as a fraction. For example, a stream volume
	            // of 10 out of 15 and vol=60 give 0.667 × 0.6 = 0.4 per channel.
	            float volume=(float)volCtr/volMax;                                       
	            volume*=vol/100.0f;
	            final float vChanLeft=volume;
	            final float vChanRight=volume;
	            // Plays with priority 1, the slot's loop count and normal rate. The returned
	            // stream id is saved so that stop, pause, resume and volume changes can reach this
	            // stream later.
	            soundTable[offset + 1] = soundPool.play(soundTable[offset + 0], vChanLeft, vChanRight, 1,soundTable[offset + 3], 1.0f);
	    }
	}
	
    public void soundResumeAll()
    {
        if (soundPool!=null)
        {
                final int nSounds=20;
                int offset=0;
                for(int s=0;s<nSounds;s++) 
                {
                    if (soundTable[offset + 0] >= 0 && soundTable[offset + 1] != 0)
                    {
                        soundPool.resume(soundTable[offset + 1]);
                    }
                    offset+=4;
                }
         }
        
        // Every flag is cleared afterwards, so a second resume call does not restart tracks again.
        for(int m=0;m<musicPlayers.length;m++) {
            if(musicPlayers[m]!=null) {
                if(pausedFlags[m]) {
                    musicPlayers[m].start();
                }
            }
            pausedFlags[m]=false;
        }
    }
    
    public void soundStop(int sid)
	{
        final int musicId=convertSidToMusicID(sid);
	    if(musicId!=-1) {
            // A track that soundLoad has not made, or whose create failed, has nothing to stop.
            if(musicPlayers[musicId]==null) return;
            // After stop, a MediaPlayer must be prepared again before it can start. The calls
            // below do that, so soundPlay can reuse the same player.
            musicPlayers[musicId].stop();
            if(prepareAsync) {
                try {
                    musicPlayers[musicId].prepareAsync();
                    // Cleared only after prepareAsync is accepted, so soundPlay waits until the
                    // prepared listener sets it again.
                    musicReady=false;
                }catch(IllegalStateException e) { 
                    System.err.println("soundStop ise: "+e.getMessage());
                }
            } else {
                try {
                    musicPlayers[musicId].prepare();
                } catch (IOException e) {
                    System.err.println("soundStop ioe: "+e.getMessage());
                } catch (IllegalStateException e) { 
                    System.err.println("soundStop ise: "+e.getMessage());
                }
                
            }
	    } else if (soundPool!=null)
		{
		    final int offset=sid*4;
		    if (sid < 0 || sid >= 20 || soundTable[offset + 0] < 0) return;
			    // Uses the stream id saved by soundPlay, and leaves it in the table afterwards.
			    soundPool.stop(soundTable[offset + 1]);
		}
	}
	public void soundVol(int sid,int vol)
	{
	    final int musicId=convertSidToMusicID(sid);
	    if(musicId!=-1) {
            if(musicPlayers[musicId]!=null) {
                // Music volume is vol as a percentage, capped at 1.0 but not at the lower end. For
                // example, vol=150 gives 1.0 and vol=40 gives 0.4.
                final float volume=vol/100.0f;
                final float vChanLeft=volume<=1.0f?volume:1.0f;
                final float vChanRight=volume<=1.0f?volume:1.0f;
                    musicPlayers[musicId].setVolume(vChanLeft,vChanRight);
            }
	    } else if(soundPool!=null)
		{
		    final int offset=sid*4;
		    if (sid < 0 || sid >= 20 || soundTable[offset + 0] < 0) return;
                AudioManager audioMgr = audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int volCtr=audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                int volMax=audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Effects use the same scaling as soundPlay, based on the device's music volume.
                // The result applies to the stream id that was saved when the sound last played.
                float volume=(float)volCtr/volMax;
                volume*=vol/100.0f;
                    
                    final float vChanLeft=volume;
                    final float vChanRight=volume;
                    soundPool.setVolume(soundTable[offset + 1] , vChanLeft, vChanRight);
			}

	}
}
