/*
 * Keeps one shared registry that loads plugin classes by name through reflection, caches one
 * instance per name, routes activity results by request code, and passes Activity lifecycle events
 * on to the loaded plugins. The activity and GL view are null until onCreate stores them;
 * getMainActivity, runOnGLThread and notifyDownStack read them. onCreate also creates every plugin
 * that registerLifeCycle listed. Results bound for native code are posted to the GL thread before
 * onPluginResult is called.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.velverel.plugin.InterfacePlugin.ActivityLifeCycle;
import com.velverel.plugin.helper.MoYuLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PluginUtils {
	private static final String TAG = "PluginUtils";
	
	private static PluginUtils sInstance = new PluginUtils();	
	/**
	 * Request code to the plugin awaiting that result; each entry is removed once its result is
	 * delivered.
	 */
	private Map<Integer, InterfacePlugin> resultTable;//响应ActivityResult
	private Map<String, InterfacePlugin> loadedPlugins;//已加载的插件list，避免重复创建对象
	/**
	 * Class names whose plugins are created in onCreate and also receive results that no request
	 * code claims.
	 */
	private List<String> lifeCyclePlugins;//响应生命周期插件
	private GLSurfaceView mGLSurfaceView = null;
	private Activity mActivity = null;
	
	private PluginUtils(){
		resultTable = new HashMap<Integer, InterfacePlugin>();
		loadedPlugins = new HashMap<String, InterfacePlugin>();
		lifeCyclePlugins = new ArrayList<String>();
	}
	
	public static PluginUtils getInstance(){
		return sInstance;
	}
	
	/**
	 * Probes upward until a free code is found: with 100 and 101 taken, a request for 100 returns
	 * 102, so callers must use the returned code.
	 */
	public int registerRequestCode(InterfacePlugin object, int requestCode){
		int newRequestCode = requestCode;
		while(resultTable.containsKey(newRequestCode)){
			newRequestCode++;
		}
		resultTable.put(newRequestCode, object);
		return newRequestCode;
	}
	
	public void registerLifeCycle(String className){
		if(!lifeCyclePlugins.contains(className))
			lifeCyclePlugins.add(className);//判断是否包含避免不断的加
	}
	
	public InterfacePlugin getPluginByName(String className){
		InterfacePlugin plugin = null;
		synchronized (loadedPlugins) {
			if(loadedPlugins.containsKey(className))
				plugin = loadedPlugins.get(className);
		}

		if ( plugin != null )
			return plugin;

		MoYuLog.i("class name : ----" + className + "----");

		Class<?> c = null;
		try{
			// Slash-separated names are accepted: "com/x/Foo" loads "com.x.Foo", while the cache
			// key keeps the name as passed.
			c = Class.forName(className.replace('/', '.'));
			MoYuLog.e("Class " + className + " success", null);
		}
		catch(ClassNotFoundException e){
			MoYuLog.e("Class " + className + " not found.", e);
			e.printStackTrace();
			return null;
		}
		catch(NoClassDefFoundError e){
			MoYuLog.e("Class " + className + " not found.", null);
			e.printStackTrace();
			return null;
		}
		
		try {
			MoYuLog.e("cin", null);
			// Needs a no-argument constructor; any reflection or constructor failure is caught
			// below and yields null.
			plugin = (InterfacePlugin)c.getDeclaredConstructor().newInstance();
			if ( plugin != null ) {
				MoYuLog.e("success", null);
				synchronized (loadedPlugins) {
					loadedPlugins.put(className, plugin);
				}
			}
			return plugin;
		} catch (Exception e) {
			MoYuLog.e("defult", e);
			e.printStackTrace();
			return null;
		}
	}
	
	public void removePluginByName(String className){
		synchronized (loadedPlugins) {
			// Plugins registered for lifecycle stay loaded; any other plugin gets Destroy before
			// it is dropped from the cache.
			if ( loadedPlugins.containsKey(className) && !lifeCyclePlugins.contains(className) ) {
				loadedPlugins.get(className).onLifeCycle(ActivityLifeCycle.Destroy, null);
				loadedPlugins.remove(className);
			}
		}
	}
	
	public Activity getMainActivity(){
		return mActivity;
	}
	
	public void runOnGLThread(Runnable r){
		mGLSurfaceView.queueEvent(r);
	}
	
	public void onCreate(Activity activity, GLSurfaceView glSurfaceView, Bundle savedInstanceState){
		mActivity = activity;
		mGLSurfaceView = glSurfaceView;
		
		// A plugin that fails to load or throws during Create is removed from the lifecycle list,
		// so it gets no later unclaimed results.
		for(Iterator<String>iter = lifeCyclePlugins.iterator(); iter.hasNext();){
			String className = iter.next();
			InterfacePlugin plugin = getPluginByName(className);
			if ( plugin != null ) {
				try {
					MoYuLog.e("ActivityLifeCycle.Create", null);
					plugin.onLifeCycle(ActivityLifeCycle.Create, savedInstanceState);
				} catch (Exception e) {
					iter.remove();
				}
			} else {
				iter.remove();
			}
		}
		
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data){
		// A claimed code goes only to its registering plugin and returns true; otherwise every
		// cached lifecycle plugin sees it, and false is returned.
		if(resultTable.containsKey(requestCode)){
			resultTable.get(requestCode).onActivityResult(requestCode, resultCode, data);
			resultTable.remove(requestCode);
			return true;
		}else{
			for(Iterator<String> iter = lifeCyclePlugins.iterator(); iter.hasNext();){
				String className = iter.next();
				InterfacePlugin plugin = null;
				synchronized (loadedPlugins) {
					plugin = loadedPlugins.get(className);
				}
				if ( plugin != null )
					plugin.onActivityResult(requestCode, resultCode, data);
				else
					iter.remove();
			}
		}
		return false;
	}
	
	public void onLifeCycle(ActivityLifeCycle life, Bundle data){
		synchronized (loadedPlugins) {
			for(String key : loadedPlugins.keySet()){
				loadedPlugins.get(key).onLifeCycle(life, data);
			}
		}
		// After Destroy both collections are empty, so the next getPluginByName creates a fresh
		// instance.
		if ( life == ActivityLifeCycle.Destroy ) {
			synchronized (loadedPlugins) {
				loadedPlugins.clear();
			}
			lifeCyclePlugins.clear();
		}
	}
	
	public static void notifyDownStack(){
		Intent intent = new Intent();
		intent.putExtra("plugin", true);//插件在栈顶的插件为true
		intent.putExtra("isDownStack", true);//销毁栈中插件为true
		sInstance.getMainActivity().setIntent(intent);
	}
	
	public static void unloadPlugin(InterfacePlugin plugin){
		// Turns the dotted class name back into slash form to look up the cache key.
		sInstance.removePluginByName(plugin.getClass().getName().replace(".", "/"));
	}
	
	public static InterfacePlugin loadPlugin(String pluginName){
		return sInstance.getPluginByName(pluginName);
	}
	
	public static void onPluginResultAsync(final int resultCode, final int statusCode, final String msg){

		// Queues the native callback on the GL thread instead of running it on the calling thread.
		Cocos2dxHelper.runOnGLInnerThread(new Runnable(){

			@Override
			public void run() {
				onPluginResult(resultCode, statusCode, msg);
			}
		}, false);
		
	}

	public static native void onPluginResult(int resultCode, int statusCode, String msg);
}
