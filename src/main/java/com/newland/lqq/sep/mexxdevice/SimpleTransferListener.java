/*
 * Drives one card-reading session on an MExxDeviceController and turns the device's callbacks into
 * a single shared ReaderResult. startReadCard hands this listener to the controller. The swipe,
 * ME11, online-request and qPBOC callbacks fill the result, may run PIN entry through
 * startPinInput, and then call onSwipeFinished, or onSwipeError once a failure has been stored in
 * the exception field. A monitor object with the isClosed flag lets startWait block a caller until
 * notifyall runs. doSecondInsurance sends the issuer response on its own thread and sets dosecins
 * so that onError reports failures differently.
 */
package com.newland.lqq.sep.mexxdevice;

import android.content.Context;

import com.newland.lqq.sep.kit.CodecUtils;
import com.newland.lqq.sep.kit.DebugUtil;
import com.newland.lqq.sep.kit.SuitKit;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.external.me11.ME11SwipResult;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * EMV标准简单交易
 *
 */
public abstract class SimpleTransferListener implements TransferListener {
	
	/**
	 * Tags read back from the kernel by setExternalInfoPackage in onRequestOnline and
	 * onQpbocFinished; the packed TLV bytes become the result's icdata.
	 */
	private static List<Integer> L_55TAGS = new ArrayList<Integer>();
	static {
		L_55TAGS.add(0x9f26);//应用密文
		L_55TAGS.add(0x9f27);//密文信息数据
		L_55TAGS.add(0x9f10);//发卡行应用数据
		L_55TAGS.add(0x9f37);//不可预知数
		L_55TAGS.add(0x9f36);//应用交易计数器
		L_55TAGS.add(0x95);//TVR
		L_55TAGS.add(0x9a);//交易日期
		L_55TAGS.add(0x9c);//交易类型
		L_55TAGS.add(0x9f02);//授权金额
		L_55TAGS.add(0x5f2a);//交易货币代码
		L_55TAGS.add(0x82);//AIP
		L_55TAGS.add(0x9f1a);//终端国家代码
		L_55TAGS.add(0x9f03);//其他金额
		L_55TAGS.add(0x9f33);//终端性能
		L_55TAGS.add(0x9f34);//CVM结果
		L_55TAGS.add(0x9f35);//终端类型
		L_55TAGS.add(0x9f1e);//接口设备序列号
		L_55TAGS.add(0x84);//DFNAME
		L_55TAGS.add(0x9f09);//应用版本号
		L_55TAGS.add(0x9f41);//交易序列计数器
		L_55TAGS.add(0x9f63);//卡产品标识
	}


	/**
	 * Guards isClosed, so a notifyall that runs between the check and the wait in startWait cannot
	 * be lost.
	 */
	private final Object sync_obj = new Object();
	private boolean isClosed = false;
	/**
	 * Set only in onRequestOnline once the cancel check passes; onEmvFinished treats a finish
	 * without it as error 1014.
	 */
	private boolean normalFinished=false;
	/**
	 * The one result object made in the constructor; every callback and getResult share it, and
	 * nothing here resets it between reads.
	 */
	private ReaderResult result;
	/**
	 * Last failure seen; nothing in this class clears it, so once it is set onSwipeFinished is
	 * skipped on this instance.
	 */
	private Exception exception;
	private Context context;
	/**
	 * True while second issuance runs, which makes onError report code 1030 through onSwipeError
	 * instead of waking waiters with 1012.
	 */
	private boolean dosecins;
	/**交易金额**/
	protected String amount = "0.00";
	/**是否做pboc交易**/
	protected boolean pbocConfig = false;
	/**
	 * When true, onSwipMagneticCard skips the service-code check; onMe11Swip always checks.
	 */
	protected boolean canfallback = false;
	protected String swipMsg = "请刷卡、插卡或挥卡...";
	protected String reswipMsg = "请重新刷卡、插卡或挥卡...";
	protected String pinMsg = "请输入密码...";
	protected boolean needPinInput = true;
	/**
	 * Seconds; startReadCard passes it with TimeUnit.SECONDS, while startPinInput multiplies
	 * pinInputOutTime by 1000, so 30 becomes 30000.
	 */
	protected int swipeOutTime = 30;
	protected int pinInputOutTime = 30;
	/**
	 * Picks the account value given to PIN entry: the hash id from the swipe result, or the plain
	 * card number.
	 */
	protected AccountInputType ait = AccountInputType.USE_ACCT_HASH;
	/**刷卡器器支持的几种模式**/
	protected ModuleType[] moduletypes = new ModuleType[]{ModuleType.COMMON_SWIPER,ModuleType.COMMON_ICCARD,ModuleType.COMMON_RFCARD};
	protected OpenCardType[] opencardtypes = new OpenCardType[]{OpenCardType.ICCARD,OpenCardType.SWIPER,OpenCardType.NCCARD};
	/**
	 * May be null, in which case startReadCard returns null and swipeTrack does nothing.
	 */
	private MExxDeviceController devicecontroller;
	/**
	 * For ME3X_PBOC cards, forces a track read after the online request whatever the PIN settings
	 * are.
	 */
	protected boolean pbocforceSwipe = false;
	/**
	 * Set when a card whose service code starts with 2 or 6 is swiped and the fallback is refused;
	 * startReadCard then shows reswipMsg.
	 */
	private boolean isReSwipe = false;
	
	/**硬件控制器初始化**/
	public abstract MExxDeviceController initDeviceController();
	
	/**
	 * initDeviceController runs here, before any subclass field initializers, so it must not
	 * depend on them.
	 */
	public SimpleTransferListener(Context context){
		this.context = context;
		this.devicecontroller = this.initDeviceController();
		this.result = new ReaderResult();
	}
	
	/**
	 * Called from onEmvFinished after waiters are woken, and only when the online request had
	 * completed normally.
	 */
	public void secondInsuranceFinished(boolean success,EmvTransInfo context) {
		//做二次联机完成的处理
	}

	/**
	 * Runs only on the Bluetooth PIN path, just before the account is chosen.
	 */
	public void onBeforePinInput(ReaderResult result) {
		//做加载主密钥和工作密钥
	}

	public void onSwipeFinished(ReaderResult result) {	
		//刷卡完成处理
	}
	
	public void onSwipeError(Exception exception) {
		//做交易失败
	}
	
	/**
	 * Returns at once when notifyall has run since isClosed was last reset; startPinInput resets
	 * it before a soft PIN.
	 */
	public void startWait() throws InterruptedException {
		// A single wait rather than a loop, so any wakeup returns, and no wait happens at all when
		// isClosed is already true.
		synchronized (sync_obj) {
			if (!isClosed) {
				sync_obj.wait();
			}
		}
	}

	/**
	 * The flag stays true, so later startWait calls return at once until startPinInput clears it.
	 */
	public void notifyall() {
		synchronized (sync_obj) {
			isClosed = true;
			sync_obj.notifyAll();
		}
	}

	@Override
	public void onPBOCstarted() {
	}

	@Override
	public void onEmvFinished(boolean success, EmvTransInfo context) throws Exception {
		DebugUtil.log_i("emv finish,result" + success);
		if (!normalFinished) {
			exception = new DeviceRTException(1014, "pboc unexcepted finished");
			this.notifyall();
		}else{
			result.setEmvinfo(context);
			this.notifyall();	
			secondInsuranceFinished(success, context);
		}	
	}

	@Override
	public void onError(EmvTransController controller, Exception e) {
		if(dosecins){
			DebugUtil.log_d("second insurance error");
			onSwipeError(new DeviceRTException(1030,"second insurance error"));
			dosecins = false;
		}else{
			DebugUtil.log_i("emv error!");
			exception = new DeviceRTException(1012, "pboc error");
			this.notifyall();
		}
	}

	@Override
	public void onFallback(EmvTransInfo context) throws Exception {
		DebugUtil.log_i("emv fallback!");
		exception = new DeviceRTException(1013, "pboc fallback");
		this.notifyall();
	}

	@Override
	public void onRequestOnline(EmvTransController controller, EmvTransInfo context) throws Exception {
		DebugUtil.log_i("emv requestonline!");
		if(result.getSwipetype() == ReaderResult.SwipeType.ME3X_PBOC && 
				pbocConfig ){
			if(context.getTerminalVerificationResults()!=null){
				// Takes bit 3 of the third TVR byte; for example 0x08 gives (0x08>>3)&1 = 1 and
				// cancels with 1015, while 0x10 gives 2&1 = 0.
				int bit = (context.getTerminalVerificationResults()[2]>>3)&1;
				if(1 == bit){
					exception = new DeviceRTException(1015, "pboc cancel");
					this.notifyall();
					// This exit skips onSwipeError; the caller sees the failure only through
					// getException or the woken wait.
					return;
				}
			}
		}
		normalFinished = true;
		//取回平台需要的55域
		TLVPackage tlv = context.setExternalInfoPackage(L_55TAGS);
		byte[] icdata = tlv.pack();
		result.setIcdata(icdata);
		result.setEmvinfo(context);
		result.setEmvController(controller);
		if(result.getSwipetype() == ReaderResult.SwipeType.ME3X_PBOC ){
			// In hash mode the PIN account comes from result.getSwipRslt(), so the track has to be
			// read before startPinInput.
			if(pbocforceSwipe){
				this.swipeTrack();
			}else{
				if(this.needPinInput && this.ait == AccountInputType.USE_ACCT_HASH){
					this.swipeTrack();
				}
			}
			
		}else if(result.getSwipetype() == ReaderResult.SwipeType.ME11_PBOC ){
			
		}
		// ME3X_PBOC asks for a PIN only when pbocConfig is off, ME11_PBOC whenever needPinInput is
		// set; with pbocConfig on, an ME3X chip card goes without a PIN here.
		if((!pbocConfig && needPinInput && result.getSwipetype() == ReaderResult.SwipeType.ME3X_PBOC) || 
				(this.needPinInput && result.getSwipetype() == ReaderResult.SwipeType.ME11_PBOC) ){
			this.startPinInput(result);
		}
		// Runs after PIN entry, so a thread blocked in startWait resumes only once the PIN block
		// is in the result.
		this.notifyall();
		if(exception == null){
			onSwipeFinished(result);	
		}
	}

	@Override
	public void onRequestPinEntry(EmvTransController controller, EmvTransInfo context) throws Exception {
		DebugUtil.log_i("emv requestpinentry!");
		// This callback and the next two only wake waiters; they send nothing back to the
		// controller.
		this.notifyall();
	}

	@Override
	public void onRequestSelectApplication(EmvTransController controller, EmvTransInfo context) throws Exception {
		DebugUtil.log_i("emv selectapplication!");
		this.notifyall();
	}

	@Override
	public void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo context) throws Exception {
		DebugUtil.log_i("emv requesttransferconfirm!");
		this.notifyall();
	}

	@Override
	public void onSwipMagneticCard(SwipResult swipRslt, BigDecimal amt) {		//磁条卡刷卡
		DebugUtil.log_i("swip magnetic card!");
		if(!canfallback && swipRslt != null){
			String serviceCode = swipRslt.getServiceCode();
			// A service code starting with 2 or 6 asks onICcardFallBack; a false answer starts a
			// new read from inside this callback and leaves the result untouched.
			if(serviceCode != null && ('2' == serviceCode.charAt(0) || '6' == serviceCode.charAt(0))){
				// The callback's answer is not stored in the canfallback field.
				boolean fallback = onICcardFallBack();
				if(fallback == false){
					isReSwipe = true;
					this.startReadCard();
					return;
				}
			}
		}
		this.result.setSwipRslt(swipRslt);
		if(this.needPinInput){	
			this.startPinInput(result);	
		}
		if(exception == null){
			onSwipeFinished(result);
		}
	}

	@Override
	public void onMe11Swip(ME11SwipResult sresult) {
		DebugUtil.log_i("me11 swip");
		if(sresult == null){
			exception = new DeviceRTException(1029, "me11 swipe error");
		}else{
			String serviceCode = sresult.getServiceCode();//serviceCode校验
			if(serviceCode != null && ('2' == serviceCode.charAt(0) || '6' == serviceCode.charAt(0))){
				boolean fallback = this.onICcardFallBack();
				if(fallback == false){
					isReSwipe = true;
					this.startReadCard();
					return;
				}
			}
			if(sresult.getAccount().getAcctNo() == null){	//账号校验
				exception = new DeviceRTException(1029, "me11 swipe error");
			}else{
				// With the ^ and $ anchors and *, find needs the whole string to match, so an
				// empty account number passes.
				Pattern pattern = Pattern.compile("^([0-9]|E|F)*$");
				Matcher matcher = pattern.matcher(sresult.getAccount().getAcctNo());
				if(!matcher.find()){
					exception = new DeviceRTException(1029, "me11 swipe error");
				}else{
					if(sresult.getSecondTrackData() == null){			//检查二磁道
						exception = new DeviceRTException(1029, "me11 swipe error");
					}else{													
						// Track 2 must be 21 to 37 bytes long, inclusive.
						if((sresult.getSecondTrackData().length<21) || 
								(sresult.getSecondTrackData().length>37)){
							exception = new DeviceRTException(1029, "me11 swipe error");
						}else{
							String sec = CodecUtils.hexString(sresult.getSecondTrackData());
							// sec.length()/2 is the byte count. For an even count the 18 bytes
							// before the last 2 are cut, so 24 bytes (48 hex chars) keep 12 + 4 =
							// 16 chars; for an odd count the 17 bytes before the last 1 are cut,
							// so 21 bytes (42 chars) keep 8 + 2 = 10.
							if(sec.length() / 2 % 2 ==0){
								sec = sec.substring(0, sec.length() - 36) + sec.substring(sec.length() - 4, sec.length());
							}else if(sec.length() / 2 % 2 ==1){
								sec = sec.substring(0, sec.length() - 34) + sec.substring(sec.length() - 2, sec.length());
							}
							if(!Pattern.compile("^([0-9]|D)*$").matcher(sec).find()){
								exception = new DeviceRTException(1029, "me11 swipe error");
							}else{
								pattern = Pattern.compile("^[0-9]*$");
								// A null expiry date is accepted, but a date or service code that
								// is present must be digits only.
								if(sresult.getValidDate()!=null && !pattern.matcher(sresult.getValidDate()).find()){
									exception = new DeviceRTException(1029, "me11 swipe error");
								}else if(serviceCode!=null && !pattern.matcher(serviceCode).find()){
									exception = new DeviceRTException(1029, "me11 swipe error");
								}else{
									this.result.setMe11result(sresult);
									if(this.needPinInput){	
										this.startPinInput(result);
									}
									if(exception == null){
										onSwipeFinished(result);
									}
								}
							}
						}
					}
				}
			}
		}
		// The re-read path returned earlier, so it never reaches this report.
		if(exception != null){
			result.setException(exception);
			onSwipeError(exception);
			this.notifyall();
		}
	}

	@Override
	public void onQpbocFinished(EmvTransInfo context) {
		DebugUtil.log_i("qpboc finish!");
		TLVPackage tlv = context.setExternalInfoPackage(L_55TAGS);
		byte[] icdata = tlv.pack();
		result.setIcdata(icdata);
		result.setEmvinfo(context);
		if(exception == null){
			onSwipeFinished(result);
		}
	}
	
	@Override
	public void onSecondInsuranceInterupt() {
		DebugUtil.log_i("secondinsurance interupt");
	}
	
	@Override
	public boolean onICcardFallBack() {
		// Returning false makes the swipe callbacks re-read the card; an override returns true to
		// accept the magnetic stripe.
		return false;
	}
	
	private void swipeTrack(){
		if(devicecontroller != null){
			try {
				result.setSwipRslt(devicecontroller.getTrackText(1));
			} catch (InterruptedException e) {
				exception = new DeviceRTException(1003, "get track data failed!");
			}
		}
	}
	

	public ReaderResult startReadCard(){
		if(devicecontroller != null){
			String msg = swipMsg;
			if(isReSwipe){
				msg = this.reswipMsg;
			}
			try {
				Me11SwipeParams me11params = new Me11SwipeParams();
				me11params.setPlainMode(false);	
				long time = System.currentTimeMillis();
				result.setTransTime(time);
				// The 14-digit timestamp loses its first two digits, and the remaining 12 are
				// packed two digits per byte into 6 bytes.
				String timestr = new SimpleDateFormat("yyyyMMddHHmmss").format(time).substring(2);
				me11params.setTime(ByteUtils.hexString2ByteArray(timestr));
				// Passes this object as the listener; an amount that BigDecimal cannot parse
				// throws, and the catch below reports it.
				devicecontroller.startTransfer(context, msg, new BigDecimal(amount), swipeOutTime, TimeUnit.SECONDS, this, me11params);
			} catch (Exception e) {
				e.printStackTrace();
				if(e instanceof ProcessTimeoutException){
					DeviceRTException de = new DeviceRTException(1021, "swipe time out!");
					result.setException(de);
					onSwipeError(de);
				}else if(e.getMessage() != null && e.getMessage().contains("timeout")){
					DeviceRTException de = new DeviceRTException(1021, "swipe time out!");
					result.setException(de);
					onSwipeError(de);
				}else{
					result.setException(e);
					onSwipeError(e);
				}
			}
			// The same shared result is returned, whether or not the read failed.
			return result;
		}
		return null;
	}
	

	
	public void startPinInput(ReaderResult result){
		// Bluetooth devices take the PIN on the device; audio devices hand PIN entry to
		// onSoftPinInput and block; with neither connected, no PIN is taken.
		if(devicecontroller.isBlueconnected()){
			this.onBeforePinInput(result);
			String account = null;
			try {
				if(ait == AccountInputType.USE_ACCT_HASH){
					if(result.getSwipRslt() != null){
						account = result.getSwipRslt().getAccount().getAcctHashId();
					}
				}else{
					if(ait == AccountInputType.USE_ACCOUNT){
						if(result.getSwipetype() == ReaderResult.SwipeType.ME3X_SWIP ){
							if(result.getSwipRslt() != null){
								account = result.getSwipRslt().getAccount().getAcctNo();
							}	
						}else if(result.getSwipetype() == ReaderResult.SwipeType.ME3X_PBOC ){
							if(result.getEmvinfo() != null){
								account = result.getEmvinfo().getCardNo();
							}
						}
					}
				}
				PinInputEvent event = devicecontroller.startPininput(ait, account, 6, true, pinMsg, pinInputOutTime*1000);
				// A failed event leaves the PIN block unset and records no exception.
				if(event.isSuccess()){
					result.setPinblock(event.getEncrypPin());
					result.setPinlength(event.getInputLen());
				}
			} catch (Exception e) {
				// A null pointer, for example a swipe result without an account, is reported as
				// 1022.
				if(e instanceof NullPointerException){
					exception = new DeviceRTException(1022, "pin account inputtype not support!");
				}else{
					exception = e;
				}
				result.setException(exception);
				onSwipeError(exception);
			}
		}else if(devicecontroller.isAudioconnected()){
			try {
				synchronized (sync_obj) {
					// Cleared before the hook runs, so the notifyall that ends soft entry is the
					// one that releases startWait below.
					isClosed = false;
				}
				this.onSoftPinInput(result);
				this.startWait();
			} catch (InterruptedException e) {
				// An interruption is only printed, and the caller goes on without a PIN.
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onSoftPinInput(ReaderResult result){
		DebugUtil.log_i("soft pininput");
	}
	
	public void doSecondInsurance(final String answercode,final byte[] icdata){
		DebugUtil.log_i("doSecondInsurance!");
		// Needs the controller stored by onRequestOnline; without it, or with null icdata, nothing
		// is sent.
		if(result.getEmvController() != null && icdata != null){
			new Thread(new Runnable(){
				@Override
				public void run() {	
					try {
						// Set on the worker thread before the request, so an exception from it
						// goes to onError as code 1030.
						dosecins = true;
						SecondIssuanceRequest sir =new SecondIssuanceRequest();
						TLVPackage tp = ISOUtils.newTlvPackage();
						// The host response is read as TLV; tag 0x91 fills the issuer
						// authentication data and 0x71 and 0x72 fill the two script templates.
						tp.unpack(icdata);
						sir.setAuthorisationResponseCode(answercode);// 认证响应代码
						sir.setIssuerAuthenticationData(tp.getValue(0x91));// 发卡行认证数据
						sir.setIssuerScriptTemplate1(tp.getValue(0x71));// 脚本1
						sir.setIssuerScriptTemplate2(tp.getValue(0x72));// 脚本2
						result.getEmvController().secondIssuance(sir);
						// Called only after secondIssuance returns without throwing.
						onSecondInsuranceInterupt();
					} catch (Exception e) {
						e.printStackTrace();
						onError(result.getEmvController(),e);
					}
				}
			}).start();
		}
		
	}
	
	public Exception getException(){
		return exception;
	}
	
	public ReaderResult getResult(){
		return result; 
	}
	public boolean isPbocConfig() {
		return pbocConfig;
	}

	public String getSwipMsg() {
		return swipMsg;
	}

	public void setSwipMsg(String swipMsg) {
		this.swipMsg = swipMsg;
	}

	public String getReswipMsg() {
		return reswipMsg;
	}

	public void setReswipMsg(String reswipMsg) {
		this.reswipMsg = reswipMsg;
	}

	public String getPinMsg() {
		return pinMsg;
	}

	public void setPinMsg(String pinMsg) {
		this.pinMsg = pinMsg;
	}

	public boolean isNeedPinInput() {
		return needPinInput;
	}

	public void setNeedPinInput(boolean needPinInput) {
		this.needPinInput = needPinInput;
	}

	public int getSwipeOutTime() {
		return swipeOutTime;
	}

	public void setSwipeOutTime(int swipeOutTime) {
		this.swipeOutTime = swipeOutTime;
	}

	public int getPinInputOutTime() {
		return pinInputOutTime;
	}

	public void setPinInputOutTime(int pinInputOutTime) {
		this.pinInputOutTime = pinInputOutTime;
	}

	public AccountInputType getAit() {
		return ait;
	}

	public void setAccountInputType(AccountInputType ait) {
		this.ait = ait;
	}

	public boolean isCanfallback() {
		return canfallback;
	}

	public void setCanfallback(boolean canfallback) {
		this.canfallback = canfallback;
	}

	public void setPbocConfig(boolean pbocConfig) {
		this.pbocConfig = pbocConfig;
	}

	public ModuleType[] getModuletypes() {
		return moduletypes;
	}

	public void setModuletypes(ModuleType[] moduletypes) {
		this.moduletypes = moduletypes;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		// An empty value, as SuitKit.isEmpty judges it, keeps the previous amount, which starts as
		// 0.00.
		if(!SuitKit.isEmpty(amount)){
			this.amount = amount;
		}
	}

	public Context getContext() {
		return context;
	}

	public OpenCardType[] getOpencardtypes() {
		return opencardtypes;
	}

	public void setOpencardtypes(OpenCardType[] opencardtypes) {
		this.opencardtypes = opencardtypes;
	}

	public boolean isReSwipe() {
		return isReSwipe;
	}
}
