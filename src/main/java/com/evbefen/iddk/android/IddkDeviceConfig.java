package com.evbefen.iddk.android;

/**
 * This class is used to store configuration information of device. </br>
 * Particulary, it keeps: </br>
 * - Encryption mode. </br>
 * - Enable de-duplication or not. </br>
 * - De-duplication threshold. </br>
 * - Authentication threshold. </br>
 * - Data enclosure. </br>
 * - Streaming format and parameters. </br>
 * - Reserved block (12 bytes). </br>
 * @see IddkDevice#setDeviceConfig(IddkDeviceConfig)
 */
public class IddkDeviceConfig {
    
	/**
	 * Encryption mode
	 */
    private byte encryptionMode = IddkEncryptionMode.IDDK_ENCRYPTION_NONE;
    
    /**
     * De-duplication mode. </br>
     * false: disable. </br>
     * true: enable.
     */
    private boolean enableDeduplication = false;
    
    /**
     * De-duplication threshold (false reject rate).
     */
    private float deduplicationThreshold = 0;
    
    /**
     * Authentication threshold (false accept rate).
     */
    private float authenThreshold = 0;
    
    /**
     * Supervise Enrollment mode. </br>
     * false: disable. </br>
     * true: enable.
     */
    private boolean supervisedEnrollment = false;
    
    /**
     * Data closure mode. </br>
     * false: disable. <br/>
     * true: enable.
     */
    private boolean dataClosure = false;
    
    /**
     * Stream Enable. </br>
     * false: stream is disable.
     * true: stream is enable.
     */
    private boolean enableStream = false;
    
    /**
     * Stream is scaled or not.
     */
    private byte streamScale = 0;
    
    /**
     * Format to transfer image
     */
    private byte streamFormat = 0;
    
    /**
     * Image compression quality.
     */
    private byte compressionQuality = 0;
    
    /**
     * Baudrate of RS232 connection. </br>
     * Ignore this field in USB connection.
     */
    private int baudrate = 0;
    
    /**
     * Flow control mode of RS232 connection. </br>
     * Ignore this field in USB connection.
     */
	private byte flowControl = 0;

	/**
	 * Check eye margin. </br>
	 * false: Disable checking eye margin.
	 * true: Enable checking eye margin.
	 */
	private boolean checkImageMargin = false;
	
	/**
	 * Left-right minimum margin ratio.
	 */
	float leftRightRatio = 0;
	
	/**
	 * Top-bottom minimum margin ratio.
	 */
	float topBottomRatio = 0;
	
	/**
	 * Enable deep sleep or not. </br>
	 * If it is enabled, sleep mode and sleep timeout should be defined.
	 */
	private boolean enableDeepsleepInterrupt = false; 
	
	/**
	 * Sleep mode.
	 */
	private byte sleepMode = 0; 
	
	/**
	 * Timeout before entering sleep mode.
	 */
	private short sleepTimeout = 10;
	
	/**
	 * Reserved data (12 bytes). 
	 */
	private byte[] reserved = new byte[12]; 
   
    /**
     * Basic Constructor
     */
    public IddkDeviceConfig() {
    	
    	/* Init the structure */
    	this.encryptionMode = IddkEncryptionMode.IDDK_ENCRYPTION_NONE;
    	// These values match the field initializers, so a default-built config reads the same as
    	// the field defaults. Sleep timeout is the only non-zero default, at 10.
    	this.enableDeduplication = false;
    	this.deduplicationThreshold = 0;
    	this.authenThreshold = 0;
    	this.supervisedEnrollment = false;
    	this.dataClosure = false;
    	
    	this.enableStream = false;
    	this.streamScale = 0;
    	this.streamFormat = 0;
    	this.compressionQuality = 0;
    	
    	this.baudrate = 0;
    	this.flowControl = 0;
    	
    	this.checkImageMargin = false;
    	this.leftRightRatio = 0;
    	this.topBottomRatio = 0;
    	
    	this.enableDeepsleepInterrupt = false; 
    	this.sleepMode = 0; 
    	this.sleepTimeout = 10;
    	
    	this.reserved = new byte[12]; 
    	
    }
    
    /**
     * Constructor with parameters
     * @param encryptionMode - Encryption mode
     * @param enableDeduplication - De-duplication mode
     * @param deduplicationThreshold - De-duplication threshold
     * @param authenThreshold - Authentication threshold
     * @param superviseEnrollment - Superivise Enrollment mode
     * @param dataClosure - Data closure mode
     * @param enableStream - Streaming mode
     * @param streamScale - Stream scaling
     * @param streamFormat - Stream format
     * @param compressionQuality - Stream compression quality
     * @param baudrate - Baudrate of RS232 connection reading
     * @param flowControl - Flow control
     * @param checkImageMargin - Check eye margin
     * @param leftRightRatio - Left-right marginRatio
     * @param topBottomRatio - Top-bottom marginRatio
     * @param enableDeepsleepInterrupt - Deep sleep enabling mode
     * @param sleepMode - Sleep mode
     * @param sleepTimeout - Sleep timeout
     * @param reserved - Reserved parameter
     */
    public IddkDeviceConfig(byte encryptionMode, boolean enableDeduplication, float deduplicationThreshold, 
            float authenThreshold, boolean superviseEnrollment, boolean dataClosure,
            boolean enableStream, byte streamScale, byte streamFormat, byte compressionQuality,
            int baudrate, byte flowControl, 
            boolean checkImageMargin, float leftRightRatio, float topBottomRatio,
            boolean enableDeepsleepInterrupt, byte sleepMode, short sleepTimeout, byte[] reserved){
    	
    	/* Init fields of structure */
    	this.encryptionMode = encryptionMode;
    	this.enableDeduplication = enableDeduplication;
    	this.deduplicationThreshold = deduplicationThreshold;
    	this.authenThreshold = authenThreshold;
    	this.supervisedEnrollment = superviseEnrollment;
    	this.dataClosure = dataClosure;
    	
    	this.enableStream = enableStream;
    	this.streamScale = streamScale;
    	this.streamFormat = streamFormat;
    	this.compressionQuality = compressionQuality;
    	
    	this.baudrate = baudrate;
    	this.flowControl = flowControl;
    	
    	this.checkImageMargin = checkImageMargin;
    	this.leftRightRatio = leftRightRatio;
    	this.topBottomRatio = topBottomRatio;
    	
    	this.enableDeepsleepInterrupt = enableDeepsleepInterrupt; 
    	this.sleepMode = sleepMode; 
    	this.sleepTimeout = sleepTimeout;
    	
    	/* Set for reserved block */
    	this.reserved = new byte[12];
    	
    	// A new Java array is already zero, so this loop only makes the zero fill explicit before
    	// the partial copy.
    	for(int i=0; i<this.reserved.length; i++){
    		this.reserved[i] = 0;
    	}
    	
    	// A null array leaves all 12 bytes zero; no exception is thrown for a missing reserved
    	// block.
    	if(reserved != null){
    		// Copy length is the shorter of the two arrays. A 5-byte argument fills bytes 0 to 4
    		// and leaves 5 to 11 zero. A 20-byte argument keeps only its first 12 bytes.
    		int reservedLen = (reserved.length < this.reserved.length) ? reserved.length : this.reserved.length;

    		for(int i=0; i<reservedLen; i++){
    			this.reserved[i] = reserved[i];
    		}
    	}
    }
    
    /**
	 * Set all fields. </br>
	 * @param encryptionMode - encryption mode
	 * @param enableDeduplication - De-duplication mode
     * @param deduplicationThreshold - De-duplication threshold
     * @param authenThreshold - Authentication threshold
     * @param superviseEnrollment - superivise enrollment
	 * @param dataClosure - data closure
	 * @param enableStream - streaming mode
	 * @param streamScale - stream scaling
     * @param streamFormat - stream format 
     * @param compressionQuality - stream compression quality
     * @param baudrate - baudrate of RS232 reading
     * @param flowControl - flow control of RS232 reading
     * @param checkImageMargin - check eye margin
     * @param leftRightRatio - left-right margin ratio
     * @param topBottomRatio - top-bottom margin ratio
     * @param enableDeepsleepInterrupt - deep sleep enabling mode
     * @param sleepMode - sleep mode
     * @param sleepTimeout - sleep timeout
     * @param reserved - reserved field of device
     */
	public void setInitValues(byte encryptionMode, boolean enableDeduplication, float deduplicationThreshold, 
            float authenThreshold, boolean superviseEnrollment, boolean dataClosure,
            boolean enableStream, byte streamScale, byte streamFormat, byte compressionQuality,
            int baudrate, byte flowControl, 
            boolean checkImageMargin, float leftRightRatio, float topBottomRatio,
            boolean enableDeepsleepInterrupt, byte sleepMode, short sleepTimeout, byte[] reserved){
    	
    	/* Init fields of structure */
    	this.encryptionMode = encryptionMode;
    	// Fields are assigned one by one with no range checks. Any byte, float or short given is
    	// stored as is.
    	this.enableDeduplication = enableDeduplication;
    	this.deduplicationThreshold = deduplicationThreshold;
    	this.authenThreshold = authenThreshold;
    	this.supervisedEnrollment = superviseEnrollment;
    	this.dataClosure = dataClosure;
    	
    	this.enableStream = enableStream;
    	this.streamScale = streamScale;
    	this.streamFormat = streamFormat;
    	this.compressionQuality = compressionQuality;
    	
    	this.baudrate = baudrate;
    	this.flowControl = flowControl;
    	
    	this.checkImageMargin = checkImageMargin;
    	this.leftRightRatio = leftRightRatio;
    	this.topBottomRatio = topBottomRatio;
    	
    	this.enableDeepsleepInterrupt = enableDeepsleepInterrupt; 
    	this.sleepMode = sleepMode; 
    	this.sleepTimeout = sleepTimeout;
    	
    	/* Set for reserved block */
    	this.reserved = new byte[12];
    	
    	for(int i=0; i<this.reserved.length; i++){
    		this.reserved[i] = 0;
    	}
    	
    	// Same rule as the constructor: null gives all zeros, and a shorter or longer array is cut
    	// or padded to exactly 12 bytes.
    	if(reserved != null){
    		int reservedLen = (reserved.length < this.reserved.length) ? reserved.length : this.reserved.length;

    		for(int i=0; i<reservedLen; i++){
    			this.reserved[i] = reserved[i];
    		}
    	}
	}
	
	/**
	 * Get deep sleep enabling mode
	 * @return deep sleep enabling mode
	 */
	public boolean isEnableDeepsleepInterrupt() {
		return enableDeepsleepInterrupt;
	}

	/**
	 * Set deep sleep enabling mode
	 * @param enableDeepsleepInterrupt - deep sleep enabling mode
	 */
	public void setEnableDeepsleepInterrupt(boolean enableDeepsleepInterrupt) {
		this.enableDeepsleepInterrupt = enableDeepsleepInterrupt;
	}

	/**
	 * @return the sleepMode
	 */
	public byte getSleepMode() {
		return sleepMode;
	}

	/**
	 * @param sleepMode the sleepMode to set
	 */
	public void setSleepMode(byte sleepMode) {
		this.sleepMode = sleepMode;
	}

	/**
	 * @return the sleepTimeout
	 */
	public short getSleepTimeout() {
		return sleepTimeout;
	}

	/**
	 * @param sleepTimeout the sleepTimeout to set
	 */
	public void setSleepTimeout(short sleepTimeout) {
		this.sleepTimeout = sleepTimeout;
	}
	
	/**
	 * Get the reserved data block
	 * @return reserved data
	 */
	public byte[] getReservedData(){
		// Returns the internal array itself, not a copy. Writing into it changes this config's
		// reserved block.
		return this.reserved;
	}
	
	/**
	 * Set reserved data block
	 * @param data - reserved data
	 */
	public void setReservedData(byte[] data){
		// Stores the given reference as is, without the copy and 12-byte sizing the constructor
		// and setInitValues apply. Null or another length is kept unchanged.
		this.reserved = data;
	}

	/**
	 * Get encryption mode
	 * @return encryption mode
	 * @see IddkEncryptionMode
	 */
	public byte getEncryptionMode() {
		return encryptionMode;
	}

	/**
	 * Set encryption mode
	 * @param encryptionMode - encryption mode
	 * @see IddkEncryptionMode
	 */
	public void setEncryptionMode(byte encryptionMode) {
		// The value is not checked against the IddkEncryptionMode options.
		this.encryptionMode = encryptionMode;
	}

	/**
	 * Get de-duplication mode
	 * @return de-duplication mode
	 */
	public boolean isEnableDeduplication() {
		return enableDeduplication;
	}

	/**
	 * Set de-duplication mode
	 * @param enableDeduplication - de-duplication mode
	 */
	public void setEnableDeduplication(boolean enableDeduplication) {
		this.enableDeduplication = enableDeduplication;
	}

	/**
	 * Get de-duplication threshold
	 * @return de-duplication threshold
	 */
	public float getDeduplicationThreshold() {
		return deduplicationThreshold;
	}

	/**
	 * Set de-duplication threshold
	 * @param matchThreshold - de-duplication threshold
	 */
	public void setDeduplicationThreshold(float matchThreshold) {
		this.deduplicationThreshold = matchThreshold;
	}

	/**
	 * Get authentication threshold
	 * @return authentication threshold
	 */
	public float getAuthenThreshold() {
		return authenThreshold;
	}

	/**
	 * Set authentication threshold
	 * @param auThreshold - authentication threshold
	 */
	public void setAuthenThreshold(float auThreshold) {
		this.authenThreshold = auThreshold;
	}
    
	/**
	 * Get supervised enrollment
	 * @return supervised enrollment
	 */
	public boolean isSupervisedEnrollment() {
		return supervisedEnrollment;
	}

	/**
	 * Set supervised enrollment
	 * @param superviseEnrollment - supervised enrollment
	 */
	public void setSuperviseEnrollment(boolean superviseEnrollment){
		this.supervisedEnrollment = superviseEnrollment;
	}
	
	/**
	 * Get data closure
	 * @return data closure
	 */
	public boolean isDataClosure() {
		return dataClosure;
	}
	
	/**
	 * Set data closure
	 * @param dataClosure - data closure
	 */
	public void setDataClosure(boolean dataClosure) {
		this.dataClosure = dataClosure;
	}
	
	/**
	 * Get stream enable
	 * @return stream enable
	 */
	public boolean isEnableStream() {
		return enableStream;
	}
	
	/**
	 * Set stream enable
	 * @param enableStream - stream enable
	 */
	public void setEnableStream(boolean enableStream) {
		this.enableStream = enableStream;
	}
	
	/**
	 * Get stream scale mode
	 * @return stream scale mode
	 * @see IddkScaleMode
	 */
	public byte getStreamScale() {
		return streamScale;
	}
	
	/**
	 * Set stream scale mode
	 * @param streamScale - stream scale mode
	 * @see IddkScaleMode
	 */
	public void setStreamScale(byte streamScale) {
		this.streamScale = streamScale;
	}
	
	/**
	 * Get stream format
	 * @return stream format
	 * @see IddkImageFormat 
	 */
	public byte getStreamFormat() {
		return streamFormat;
	}
	
	/**
	 * Set stream format. </br>
	 * If you set format to JPG or JP2, you should set  
	 * the compression quality via
	 * function setCompressionQuality(byte).
	 * @param streamFormat - stream format
	 * @see IddkImageFormat 
	 * @see #setCompressionQuality(byte)
	 */
	public void setStreamFormat(byte streamFormat) {
		this.streamFormat = streamFormat;
	}
	
	/**
	 * Get stream compression quality
	 * @return stream compression quality
	 */
	public byte getCompressionQuality() {
		return compressionQuality;
	}
	
	/**
	 * Set compression quality. </br>
	 * Default quality is 0. </br>
	 * @param streamCompQuality stream compression quality
	 * @warning <b>DO NOT</b> set this field unless you convert the stream 
	 * to JPG or JP2 format.
	 * @see #setStreamFormat(byte)
	 */
	public void setCompressionQuality(byte streamCompQuality) {
		// Stored even when the stream format is not JPG or JP2; nothing here ties the two fields
		// together.
		this.compressionQuality = streamCompQuality;
	}
	
	/**
	 * Get baudrate for RS232 connection
	 * @return baudrate
	 */
	public int getBaudrate() {
		return baudrate;
	}
	
	/**
	 * Set baudrate
	 * @param baudrate - baudrate for RS232 connection
	 */
	public void setBaudrate(int baudrate) {
		this.baudrate = baudrate;
	}
	
	/**
	 * Get flow control mode for RS232 connection
	 * @return flow control
	 */
	public byte getFlowControl() {
		return flowControl;
	}

	/**
	 * Set flow control for RS232 connection
	 * @param flowControl - flow control
	 */
	public void setFlowControl(byte flowControl) {
		this.flowControl = flowControl;
	}

	/**
	 * Get check margin mode
	 * @return check margin mode
	 */
	public boolean isCheckImageMargin() {
		return checkImageMargin;
	}

	/**
	 * Set check margin mode
	 * @param checkMargin - check margin mode
	 */
	public void setCheckImageMargin(boolean checkMargin) {
		this.checkImageMargin = checkMargin;
	}

	/**
	 * Get left-right ratio
	 * @return left-right ratio
	 */
	public float getLeftRightRatio() {
		return leftRightRatio;
	}

	/**
	 * Set left-right ratio
	 * @param leftRightRatio - left-right ratio
	 */
	public void setLeftRightRatio(float leftRightRatio) {
		this.leftRightRatio = leftRightRatio;
	}

	/**
	 * Get top-bottom ratio
	 * @return top-bottom ratio
	 */
	public float getTopBottomRatio() {
		return topBottomRatio;
	}

	/**
	 * Set top-bottom ratio
	 * @param topBottomRatio top-bottom ratio
	 */
	public void setTopBottomRatio(float topBottomRatio) {
		this.topBottomRatio = topBottomRatio;
	}
	
}
