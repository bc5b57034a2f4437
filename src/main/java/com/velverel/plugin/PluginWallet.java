/*
 * Wraps in-app billing behind the plugin command interface and runs every request through one work
 * queue. changeConfigs stores the settings and builds the billing helper on the UI thread, which
 * also queues an initial item listing. The setup, inventory and purchase listener callbacks then
 * feed results back in. doWorks polls workList until one item is left running asynchronously in
 * workingItem, and each async completion clears workingItem and calls doWorks again. A purchase
 * passes through a server-issued invoice, the purchase flow, a server verify request and a consume
 * step, each queued as a new item.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.BaseUtil.HttpRequestTask;
import com.velverel.plugin.BaseUtil.RequestListItem;
import com.velverel.plugin.BaseUtil.TaskCallback;
import com.velverel.plugin.WalletUtil.IabHelper;
import com.velverel.plugin.WalletUtil.IabResult;
import com.velverel.plugin.WalletUtil.Inventory;
import com.velverel.plugin.WalletUtil.Purchase;
import com.velverel.plugin.WalletUtil.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginWallet implements InterfacePlugin,
		IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener,
		IabHelper.OnIabPurchaseFinishedListener {
	
	/**
	 * Passed as the pay function to both the invoice request and the verify request.
	 */
	private static final String PayFunc = "google";
	private static final String TAG_WALLET = "PluginWallet";
	
	/**
	 * Internal job kinds for queued items; they are separate from the func values sendCommand
	 * accepts (0 and 3).
	 */
	private static final int Func_GetItems = 1;
	private static final int Func_Purchase = 2;
	private static final int Func_Verify = 3;
	private static final int Func_Consume = 4;
	
	/**
	 * initIabHelper builds the helper only once both key and verifyUrl are set.
	 */
	private String key = null;
	private String verifyUrl = null;
	/**
	 * Endpoint that issues an invoice before the purchase flow starts.
	 */
	private String generateUrl;
	private int clientId;
	
	/**
	 * The one request being processed; null lets doWorks poll the next. Async callbacks read it
	 * again, so it must stay set until they finish.
	 */
	private RequestListItem workingItem = null;
	private IabHelper iabHelper = null;
	
	/**
	 * Last successful inventory; null makes the next GetItems item query again.
	 */
	private Inventory productInv = null;
	/**
	 * Set by sendCommand for a purchase and cleared when the flow ends or the invoice step fails,
	 * so a second purchase gets code 2 meanwhile.
	 */
	private boolean inPurchase = false;
	/**
	 * Until setup succeeds, doWorks runs only Verify items and fails all others with code 4.
	 */
	private boolean serviceConnected = false;
	private List<String> products;
	/**
	 * A concurrent queue, since callbacks on different threads add items.
	 */
	private Queue<RequestListItem> workList = new ConcurrentLinkedQueue<RequestListItem>();
	/**
	 * Product id to the key used for it in the price JSON; ids without an entry use the id itself.
	 */
	private Map<String, String> productNames = new HashMap<String, String>();

	/**
	 * The queued GetItems item has request code -1, so it gets no reply. It waits until setup
	 * finishes and doWorks runs it, and its non-null "Init" param makes the inventory query's
	 * first argument true.
	 */
	private void initIabHelper() {
		if (key != null && verifyUrl != null && iabHelper == null){
			RequestListItem newRequest = new RequestListItem(-1, Func_GetItems, "Init", null);
			workList.add(newRequest);
			
			Context context = PluginUtils.getInstance().getMainActivity();
			iabHelper = new IabHelper(context, key);
			iabHelper.enableDebugLogging(false);
			iabHelper.startSetup(this);
		}
	}
	
	/**
	 * Replies to the current GetItems request with a JSON object of product key to price, or ""
	 * when the sku has no details. For example, products [a,b] with name a→"Gold" and only a
	 * priced gives {"Gold":price,"b":""}. With null inventory the reply is {}. Items with negative
	 * request codes get no reply, and workingItem is always cleared so doWorks can go on.
	 */
	private void answerSkuList(){
		if (workingItem != null && workingItem.getRequestCode() >= 0){
			try {
				JSONObject priceDict = new JSONObject();
				if (productInv != null) {
					for (String pname : products) {
						SkuDetails product = productInv.getSkuDetails(pname);
						String pkey = pname;
						if (productNames.containsKey(pname)) {
							pkey = productNames.get(pname);
						}
						if (product != null) {
							priceDict.put(pkey, product.getPrice());
						} else {
							priceDict.put(pkey, "");
						}
					}
				}
				
				workingItem.result(0, priceDict.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				workingItem.result(4, null);
			}
		}
		
		workingItem = null;
	}
	
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		// A failed flow fails the current request and queues a silent inventory reload when there
		// is no inventory or the response is 7.
		if (result.isFailure()){
			if (workingItem != null)
				workingItem.result(4, null);
			
			// 重新刷新加载列表
            if (productInv == null || result.getResponse() == 7) {
            	RequestListItem newRequest = new RequestListItem(-1, Func_GetItems, null, null);
        		workList.add(newRequest);
            }
		} else if (workingItem != null){
			// 成功购买，检查消费
			RequestListItem newRequest = new RequestListItem(workingItem.getRequestCode(), Func_Verify,
					info, workingItem.getParams());
			// The verify item keeps the caller's request code, so the caller's result comes from
			// the verify step.
			workList.add(newRequest);
		}
		
		// Drops the purchase lock before draining the queue, which now holds the verify item.
		inPurchase = false;
		workingItem = null;
		doWorks();
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		// A failed query drops the cached inventory, so later GetItems requests query again.
		if (result.isFailure()) {
			productInv = null;
        }
        else {
            productInv = inv;
        }
		
		// load task if purchased items
		if (productInv != null){
			// Owned products still in inventory get a Verify item with no caller. Erasing them
			// from the cache keeps the cache from queueing the same purchase twice.
			for(String pname : products){
				Purchase pur = productInv.getPurchase(pname); 
				if (pur != null){
					RequestListItem newRequest = new RequestListItem(-1, Func_Verify,
							pur, null);
					workList.add(newRequest);
					
					productInv.erasePurchase(pur.getSku()); // ! reduce duplicate verify
				}
			}
		}
		
		// Answers the GetItems item that started this query before the queued verifies run.
		answerSkuList();
		doWorks();
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		// Setup failure fails any current request, with code 1 for responses 3 or 4 and code 4
		// otherwise. Queued non-Verify items then fail in doWorks because the service is not
		// connected.
		if (!result.isSuccess()) { // Oh NO the setup failed!
			if (result.getResponse() == 3 || result.getResponse() == 4){
				if (workingItem != null)
					workingItem.result(1, null);
			} else {
				if (workingItem != null)
					workingItem.result(4, null);
			}
			
	        serviceConnected = false;
	        workingItem = null;
        }
        else{
        	serviceConnected = true;
        }
		
        doWorks();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Activity results go to the billing helper so it can complete the purchase flow started
		// in doWorks.
		iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setDebugMode(boolean bDebug) {
	}

	@Override
	public int getPluginFunc() {
		return 9;
	}

	@Override
	public String getPluginInfo() {
		return "Bried: Android Google Wallet Plugin; PluginVersion:1.0; SDK Version:3.0; Platform:Android; Programmer:lion";
	}

	@Override
	public void changeConfigs(JSONObject params) {
		// Fields absent from params keep their old values. productNames is rebuilt only when
		// products is also given, pairing names by index, and a shorter names array falls back to
		// the id. For example, products [a,b,c] with names [A] give a→A, b→b, c→c. A JSON error
		// stops parsing there and skips the helper init below.
		if (params != null){
			try{
				if (params.has("secret"))
					key = params.getString("secret");
				if (params.has("verifyUrl"))
					verifyUrl = params.getString("verifyUrl");
				if (params.has("generateUrl"))
					generateUrl = params.getString("generateUrl");
				
				if (params.has("products")){
					JSONArray jlist = params.getJSONArray("products");
					products = new ArrayList<String>();
					for(int i = 0 ; i < jlist.length(); ++i)
						products.add(jlist.getString(i));
					
					if (params.has("productNames")) {
						JSONArray jlist2 = params.getJSONArray("productNames");
						productNames.clear();
						for(int i = 0 ; i < products.size(); ++i){
							if (i >= jlist2.length())
								productNames.put(products.get(i), products.get(i));
							else
								productNames.put(products.get(i), jlist2.getString(i)); 
						}
					}
				}
				
				if (params.has("clientId"))
					clientId = params.getInt("clientId");
				
				// Helper creation is posted to the UI thread and does nothing until both secret
				// and verifyUrl are known.
				Activity myActiv = PluginUtils.getInstance().getMainActivity();
				myActiv.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						initIabHelper();
					}
					
				});
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public void sendCommand(int requestCode, int func, JSONObject params) {
		// Before the helper exists every command is answered with code 1.
		if (iabHelper == null){
			PluginUtils.onPluginResultAsync(requestCode, 1, null);
		}
		else{
			// func 0 starts a purchase; only one may be in flight, and others get code 2 at once.
			if (func == 0) {
				if (inPurchase) {
					PluginUtils.onPluginResultAsync(requestCode, 2, null);
					return;
				} else{
					inPurchase = true;
					
					RequestListItem newRequest = new RequestListItem(requestCode, Func_Purchase,
							null, params);
					workList.add(newRequest);
				}
			} else if (func == 3){
				// func 3 asks for prices; a cached inventory answers it without a new query.
				RequestListItem newRequest = new RequestListItem(requestCode, Func_GetItems,
						"Init", null);
				workList.add(newRequest);
			}
				
			// Other func values queue nothing but still drain the queue.
			doWorks();
		}
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
	}
	
	// Takes queued requests one at a time until one is left running asynchronously.
	private void doWorks() {
		// Each pass takes one item. GetItems with a cached inventory is answered inline and the
		// loop continues, while an item needing async work leaves workingItem set and breaks.
		// Verify runs even without a connected service, so earlier purchases can still be checked.
		while(workingItem == null){
			workingItem = workList.poll();
			if (workingItem == null)
				break;
			else if (serviceConnected || workingItem.getFunc() == Func_Verify){
				if (workingItem.getFunc() == Func_GetItems) {
					if (productInv != null) {
						answerSkuList();
						continue;
					} else{
						Activity myActiv = PluginUtils.getInstance().getMainActivity();
						myActiv.runOnUiThread(new Runnable(){

							@Override
							public void run() {
								// The first argument is true only for items carrying a param, such
								// as the "Init" items.
								iabHelper.queryInventoryAsync(workingItem.getPluginParam() != null, products, PluginWallet.this);
							}
						});
					}
				} else if (workingItem.getFunc() == Func_Purchase) {
					// Captured so the HTTP callback ignores its result once workingItem has moved
					// on.
					final RequestListItem myWorkItem = workingItem;
					Activity myActiv = PluginUtils.getInstance().getMainActivity();
					myActiv.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							TaskCallback listener = new TaskCallback() {
								
								@Override
								public void onTaskCallback(boolean success, String returnInfo) {
									if (workingItem == myWorkItem) {
										if (success) {
											try {
												String productId = null;
												String extraString;
												// The invoice server may answer with JSON holding
												// invoice and an optional product, or with the bare
												// invoice text. Either way the invoice is wrapped as
												// {"invoice":...} payload, which the verify step
												// reads back.
												if (returnInfo.startsWith("{")) {
													JSONObject jsonRet = new JSONObject(returnInfo);
													if (jsonRet.has("product"))
														productId = jsonRet
																.getString("product");
													extraString = String.format("{\"invoice\":\"%s\"}",
															jsonRet.getString("invoice"));
												} else {
													extraString = String.format("{\"invoice\":\"%s\"}",
															returnInfo);
												}

												// Without a product from the server, the caller's
												// "product" param names the sku.
												if (productId == null)
													productId = workingItem.getParams().getString(
															"product");

												int requestCode = PluginUtils.getInstance()
														.registerRequestCode(PluginWallet.this, 1010);
												iabHelper.launchPurchaseFlow(PluginUtils.getInstance()
														.getMainActivity(), productId, requestCode,
														PluginWallet.this, extraString);
												// Leaves workingItem and inPurchase set;
												// onIabPurchaseFinished clears them when the flow
												// ends.
												return;
											} catch (Exception e) {
												workingItem.result(4,
														"{\"reason\":\"JSON error!\"}");
												workingItem = null;
											}
										} else {
											workingItem.result(4, returnInfo);
											workingItem = null;
										}

										inPurchase = false;
										doWorks();
									}
								}
							};
							
							// Sends the invoice request; its callback continues the chain.
							HttpRequestTask task = new HttpRequestTask(generateUrl, listener);
							task.setGenerateParams(clientId, PayFunc, workingItem.getParams());
							task.execute();
						}
					});
				} else if (workingItem.getFunc() == Func_Verify) {
					final RequestListItem myWorkingItem = workingItem;
					
					Activity myActiv = PluginUtils.getInstance().getMainActivity();
					myActiv.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// Skips the work if the item was replaced before this runnable ran.
							if (myWorkingItem == workingItem) {
								final Purchase purchase = (Purchase) workingItem
										.getPluginParam();
								TaskCallback listener = new TaskCallback() {

									@Override
									public void onTaskCallback(boolean success,
											String returnInfo) {
										// Removes the sku from the cached inventory whatever the
										// outcome, so the cache will not verify it again.
										if (productInv != null)
											productInv.erasePurchase(purchase.getSku());
										
										// Any server answer queues a consume, even a reply other
										// than "success" that gives the caller code 4. Only a
										// failed request leaves the purchase unconsumed.
										if (success) {
											if ("success".equals(returnInfo)) {
												workingItem.result(
														0,
														null);
											} else {
												workingItem.result(
														4,
														null);
											}

											RequestListItem newRequest = new RequestListItem(
													-1, Func_Consume, purchase, null);
											workList.add(newRequest);
										} else {
											workingItem.result(4,
													returnInfo);
										}

										workingItem = null;
										doWorks();
									}
								};

								HttpRequestTask task = new HttpRequestTask(verifyUrl,
										listener);
								Map<String, String> myParams = new HashMap<String, String>();
									myParams.put("clientId",
											String.valueOf(clientId));
									myParams.put("func", PayFunc);
									myParams.put("signature", purchase.getSignature());
									myParams.put("response", purchase.getOriginalJson());
									
									// The payload set at purchase time carries an invoice; without
									// one, roleId and sid are sent instead. An unparsable payload
									// sends neither.
									String info = purchase.getDeveloperPayload();
									try {
										JSONObject jsonObject = new JSONObject(info);
										if (jsonObject.has("invoice"))
											myParams.put("invoice",
													jsonObject.optString("invoice"));
										else {
											myParams.put("uid",
													jsonObject.optString("roleId"));
											myParams.put("sid", jsonObject.optString("sid"));
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
									task.setParams(myParams);
									task.execute();
							
							}
						}
					});
					
					
				} else if (workingItem.getFunc() == Func_Consume) {
					Activity myActiv = PluginUtils.getInstance().getMainActivity();
					myActiv.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							IabHelper.OnConsumeFinishedListener listener = new IabHelper.OnConsumeFinishedListener(){
								
								@Override
								public void onConsumeFinished(Purchase purchase,
										IabResult result) {
									// The consume outcome is ignored and the queue moves on.
									workingItem = null;
									doWorks();
								}
								
							};
							
							Purchase purchase = (Purchase) workingItem.getPluginParam();
							iabHelper.consumeAsync(purchase, listener);
						}
					});
					
					
				}

					// An async step is now running, and its callback resumes the loop.
					break;
			} else {
				workingItem.result(4, null);
				workingItem = null;
			}
		}
	}	
}
