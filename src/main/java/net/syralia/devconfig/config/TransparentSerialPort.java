/*
 * Holds one serial port's line settings and converts them to and from two byte layouts. The main
 * layout, written by writeFile and read by readFile, has an enabled flag, a four-byte speed, data
 * bits, stop bits, a parity code and a flow-control code. From version 4 onward it adds three
 * two-byte fields. The offset constants used by readFile must stay in step with the order in which
 * writeFile writes. The older transvals layout holds a port field, speed, parity, data bits and
 * stop bits, and treats absent data as a disabled port. Parity and flow control become byte codes
 * through the maps on write and return through the arrays on read.
 */
package net.syralia.devconfig.config;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import net.syralia.util.comm.DataBits;
import net.syralia.util.comm.FlowControl;
import net.syralia.util.comm.Parity;
import net.syralia.util.comm.StopBits;
import net.syralia.util.lang.ByteUtil;

public class TransparentSerialPort {

  //----------------------------------------------
  // Class variables
  //----------------------------------------------

  private static final int ENABLED_INDEX = 0;
  private static final int ENABLED_LENGTH = 1;
  private static final int SPEED_INDEX = 1;
  private static final int SPEED_LENGTH = 4;
  private static final int DATABITS_INDEX = 5;
  private static final int DATABITS_LENGTH = 1;
  private static final int STOPBITS_INDEX = 6;
  private static final int STOPBITS_LENGTH = 1;
  private static final int PARITY_INDEX = 7;
  private static final int PARITY_LENGTH = 1;
  private static final int FLOWCONTROL_INDEX = 8;
  private static final int FLOWCONTROL_LENGTH = 1;
  private static final int SENDIDLEWAIT_LENGTH = 2;
  /**
   * Each later offset follows the field before it: idle wait at 8 + 1 = 9, max delay at 9 + 2 =
   * 11, buffer size at 11 + 2 = 13.
   */
  private static final int SENDIDLEWAIT_INDEX =
    FLOWCONTROL_INDEX + FLOWCONTROL_LENGTH;
  private static final int MAXSENDDELAY_LENGTH = 2;
  private static final int MAXSENDDELAY_INDEX =
    SENDIDLEWAIT_INDEX + SENDIDLEWAIT_LENGTH;
  private static final int MAXBUFSZ_LENGTH = 2;
  private static final int MAXBUFSZ_INDEX =
    MAXSENDDELAY_INDEX + MAXSENDDELAY_LENGTH;
  /**
   * 15 bytes in the version 4 layout; older data ends after the flow-control byte, at 9 bytes.
   */
  private static final int LENGTH =
    1+4+1+1+1+1+2+2+2;
	
  /**
   * Versions at or above this value carry the three two-byte fields, and writeFile and readFile
   * test it the same way.
   */
  private static final int VERSION_4 = 4;

  /**
   * An array position is the stored code, so the order here must match the codes in PARITY_VALUES,
   * for example 2 for ODD.
   */
  private static final Parity[] PARITY_OBJECTS = { Parity.NONE, Parity.EVEN,
    Parity.ODD, Parity.MARK, Parity.SPACE };

  /**
   * A parity absent from this map yields null, and unboxing it in writeFile or writeTransvals
   * throws a NullPointerException.
   */
  private static final Map PARITY_VALUES = new HashMap();
  static {
    PARITY_VALUES.put(Parity.NONE, new Byte((byte) 0));
    PARITY_VALUES.put(Parity.EVEN, new Byte((byte) 1));
    PARITY_VALUES.put(Parity.ODD, new Byte((byte) 2));
    PARITY_VALUES.put(Parity.MARK, new Byte((byte) 3));
    PARITY_VALUES.put(Parity.SPACE, new Byte((byte) 4));
  }

  /**
   * Positions 0 to 2 must match the codes in FLOWCONTROL_VALUES.
   */
  private static final FlowControl[] FLOWCONTROL_OBJECTS =
    { FlowControl.NONE, FlowControl.SOFTWARE, FlowControl.HARDWARE };

  private static final Map FLOWCONTROL_VALUES = new HashMap();
  static {
    FLOWCONTROL_VALUES.put(FlowControl.NONE, new Byte((byte) 0));
    FLOWCONTROL_VALUES.put(FlowControl.SOFTWARE, new Byte((byte) 1));
    FLOWCONTROL_VALUES.put(FlowControl.HARDWARE, new Byte((byte) 2));
  }


  //----------------------------------------------
  // Instance variables
  //----------------------------------------------

  private int portNum ;
  private boolean enabled = false;
  private int speed = 9600;
  private DataBits dataBits = DataBits.DB8;
  private StopBits stopBits = StopBits.SB1;
  private Parity parity = Parity.NONE;
  private FlowControl flowControl = FlowControl.NONE;
  /**
   * These three are read and written only for version 4 and up, so a port read from older data
   * keeps the defaults 20, 200 and 0.
   */
  private int SendIdleWait = 20;
  private int MaxSendDelay = 200;
  private int MaxBufferSize = 0;


  //----------------------------------------------
  // Methods: getters and setters
  //----------------------------------------------

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setPortNum(final int portNum) {
    this.portNum = portNum;
  }

  public int getPortNum() {
    return portNum;
  }

  public void setSpeed(final int speed) {
    this.speed = speed;
  }

  public int getSpeed() {
    return speed;
  }

  public void setDataBits(final DataBits dataBits) {
    this.dataBits = dataBits;
  }

  public DataBits getDataBits() {
    return dataBits;
  }

  public void setStopBits(final StopBits stopBits) {
    this.stopBits = stopBits;
  }

  public StopBits getStopBits() {
    return stopBits;
  }

  public void setParity(final Parity parity) {
    this.parity = parity;
  }

  public Parity getParity() {
    return parity;
  }

  public void setFlowControl(final FlowControl flowControl) {
    this.flowControl = flowControl;
  }

  public FlowControl getFlowControl() {
    return flowControl;
  }

  public void setSendIdleWait(int sendIdleWait) {
    this.SendIdleWait = sendIdleWait;
  }

  public int getSendIdleWait() {
    return this.SendIdleWait;
  }
  
  public void setMaxSendDelay(int maxSendDelay) {
    this.MaxSendDelay = maxSendDelay;
  }

  public int getMaxSendDelay() {
    return this.MaxSendDelay;
  }

  public void setMaxBufferSize(int maxBufferSize) {
    this.MaxBufferSize = maxBufferSize;
  }

  public int getMaxBufferSize() {
    return this.MaxBufferSize;
  }

  //----------------------------------------------
  // Methods
  //----------------------------------------------

  byte[] writeFile(final int version) throws Exception {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Util.writeBoolean(bytes, enabled);
    ByteUtil.writeMultiByte(bytes, SPEED_LENGTH, speed);
    // OutputStream.write(int) stores only the low eight bits of the value.
    bytes.write( dataBits.intValue() );
    bytes.write( stopBits.intValue() );
	final Byte parityValue = (Byte) PARITY_VALUES.get(parity);
    bytes.write( parityValue.byteValue() );
    final Byte flowControlValue = (Byte) FLOWCONTROL_VALUES.get(flowControl);
    bytes.write( flowControlValue.byteValue() );
	if( version >= VERSION_4 ) {
      ByteUtil.writeMultiByte( bytes, SENDIDLEWAIT_LENGTH, SendIdleWait );
      ByteUtil.writeMultiByte( bytes, MAXSENDDELAY_LENGTH, MaxSendDelay );
      ByteUtil.writeMultiByte( bytes, MAXBUFSZ_LENGTH, MaxBufferSize );
	}
    return bytes.toByteArray();
  }

  void readFile(final int version, final byte[] bytes) throws Exception {
    enabled = Util.getBoolean(bytes, ENABLED_INDEX);
    speed = ByteUtil.getMultiByte(bytes, SPEED_INDEX, SPEED_LENGTH);
    dataBits = new DataBits( bytes[DATABITS_INDEX] );
    stopBits = new StopBits( bytes[STOPBITS_INDEX] );
    // The stored byte is used directly as an array index: code 2 gives ODD, while a negative code
    // or one above 4 throws ArrayIndexOutOfBoundsException.
    parity = PARITY_OBJECTS[bytes[PARITY_INDEX]];
    flowControl = FLOWCONTROL_OBJECTS[bytes[FLOWCONTROL_INDEX]];
    if( version >= VERSION_4 ) {
      SendIdleWait = ByteUtil.getMultiByte( bytes, SENDIDLEWAIT_INDEX, SENDIDLEWAIT_LENGTH );
      MaxSendDelay = ByteUtil.getMultiByte( bytes, MAXSENDDELAY_INDEX, MAXSENDDELAY_LENGTH );
      MaxBufferSize = ByteUtil.getMultiByte( bytes, MAXBUFSZ_INDEX, MAXBUFSZ_LENGTH );
    }
  }


  //----------------------------------------------
  // Old Transvals Methods.
  //
  // Read and write the old transvals data.
  //----------------------------------------------

  private static final int TRANS_PORT_INDEX = 0;
  private static final int TRANS_PORT_LENGTH = 2;
  /**
   * Transvals offsets: port at 0 to 1, baud at 2 to 5, parity at 6, data bits at 7, stop bits at
   * 8, for 9 bytes in all.
   */
  private static final int TRANS_BAUD_INDEX = TRANS_PORT_INDEX + TRANS_PORT_LENGTH;
  private static final int TRANS_BAUD_LENGTH = 4;
  private static final int TRANS_PARITY_INDEX = TRANS_BAUD_INDEX + TRANS_BAUD_LENGTH;
  private static final int TRANS_PARITY_LENGTH = 1;
  private static final int TRANS_DATABITS_INDEX = TRANS_PARITY_INDEX + TRANS_PARITY_LENGTH;
  private static final int TRANS_DATABITS_LENGTH = 1;
  private static final int TRANS_STOPBITS_INDEX = TRANS_DATABITS_INDEX + TRANS_DATABITS_LENGTH;
  private static final int TRANS_STOPBITS_LENGTH = 1;
  private static final int TRANS_TRANS_SIZE = TRANS_STOPBITS_INDEX + TRANS_STOPBITS_LENGTH;

  byte[] writeTransvals() throws Exception {
    // A disabled port produces null, which readTransvals reads back as disabled.
    if( ! enabled ) {
      return null;
    }
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The port field is written as zero and is not read by readTransvals.
    ByteUtil.writeMultiByte(bytes, TRANS_PORT_LENGTH, 0);
    ByteUtil.writeMultiByte(bytes, TRANS_BAUD_LENGTH, speed);
    // Unlike the main layout, parity comes before data bits here.
    final Byte parityValue = (Byte) PARITY_VALUES.get(parity);
    bytes.write( parityValue.byteValue() );
    bytes.write( dataBits.intValue() );
    bytes.write( stopBits.intValue() );
    return bytes.toByteArray();
  }

  void readTransvals(final byte[] bytes) throws Exception {
    if( bytes == null ) {
      enabled = false;
      return;
    }
    // The baud rate starts after the two-byte port field, which is skipped.
    enabled = true;
    speed = ByteUtil.getMultiByte(bytes, TRANS_BAUD_INDEX, TRANS_BAUD_LENGTH);
    parity = PARITY_OBJECTS[bytes[TRANS_PARITY_INDEX]];
    dataBits = new DataBits( bytes[TRANS_DATABITS_INDEX] );
    stopBits = new StopBits( bytes[TRANS_STOPBITS_INDEX] );
    // This layout has no flow control, so it is reset; the three two-byte fields and portNum keep
    // their current values.
    flowControl = FlowControl.NONE;
  }

  public String toString() {
    final StringBuffer buffer = new StringBuffer();
    buffer.append("Enabled: ");
    buffer.append(enabled);
    buffer.append("\nSpeed: ");
    buffer.append(speed);
    buffer.append("\nData bits: ");
    buffer.append(dataBits);
    buffer.append("\nStop bits: ");
    buffer.append(stopBits);
    buffer.append("\nParity: ");
    buffer.append(parity);
	buffer.append("\nSend Idle Wait: ");
    buffer.append(SendIdleWait);
	buffer.append("\nMax Send Delay: ");
    buffer.append(MaxSendDelay);
	buffer.append("\nMax Buffer Size: ");
    buffer.append(MaxBufferSize);
    return buffer.toString();
  }

  /**
   * Compares every setting except portNum, using the equals methods of the data-bits, stop-bits,
   * parity and flow-control types.
   */
  public boolean equals(final Object object) {
    if( !(object instanceof TransparentSerialPort) ) {
      return false;
	}
	final TransparentSerialPort thisPort = this;
	final TransparentSerialPort thatPort = (TransparentSerialPort) object;

    if( thisPort.enabled != thatPort.enabled ) {
      return false;
	}
    if( thisPort.speed != thatPort.speed ) {
      return false;
	}
    if( !thisPort.dataBits.equals(thatPort.dataBits) ) {
      return false;
	}
    if( !thisPort.stopBits.equals(thatPort.stopBits) ) {
      return false;
	}
    if( !thisPort.parity.equals(thatPort.parity) ) {
      return false;
	}
    if( !thisPort.flowControl.equals(thatPort.flowControl) ) {
      return false;
	}
    if( thisPort.SendIdleWait != thatPort.SendIdleWait ) {
      return false;
	}
    if( thisPort.MaxSendDelay != thatPort.MaxSendDelay ) {
      return false;
	}
    if( thisPort.MaxBufferSize != thatPort.MaxBufferSize ) {
      return false;
	}
    return true;
  }

}
