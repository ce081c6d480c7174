/*
 * Body for a reply command: stores the reply text and, by comparing it with six predefined strings
 * from the app's resources, picks reply and direction codes for it. Time value and units stay 0
 * unless set afterwards.
 */
package com.lorsatec.parsers.sipmessage;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;

public class SipMessageOutputReplyBody extends SipMessageOutputSimpleBody{
    private final static String TAG = "[RC]SipMessageOutputReplyBody";

    private int m_replyType = 0;
    private int m_timeValue = 0;
    private int m_timeUnits = 0;
    /**
     * Resource IDs in list order; the index of the matching entry selects the codes in
     * setDirAndReplyType.
     */
    private int mPreDefinedMessages[] = {R.string.voip_call_reply_messages_item1,
                                    R.string.voip_call_reply_messages_item2,
                                    R.string.voip_call_reply_messages_item3,
                                    R.string.voip_call_reply_messages_item4,
                                    R.string.voip_call_reply_messages_item5,
                                    R.string.voip_call_reply_messages_item6};

    private String m_replyMessage;

    /**
     * The text is stored first, then codes are derived from it; resources are looked up here, so
     * the application context must already be available when this runs.
     */
    public SipMessageOutputReplyBody(String cln, String msgBody)
    {
        super(cln);
        setReplyMessage(msgBody);
        setDirAndReplyType(msgBody);
    }

    /**
     * Although declared after the constructor, this initializer runs before the constructor body,
     * so the value set by setDirAndReplyType is not reset to 0.
     */
    private  int m_directionType = 0;
    /**
     * Compares msgBody exactly, case included, with each resource string and never stops early.
     * With no match, including a null msgBody, reply and direction stay 0; text equal to the fifth
     * entry gives reply type 4 and direction 1.
     */
    private void setDirAndReplyType(String msgBody )
    {
        String preDefindMessage;
        for(int i = 0; i < mPreDefinedMessages.length;i++){
            preDefindMessage = IxleVanApp.getAppContext().getResources().getString(mPreDefinedMessages[i]);
            Logger3.verbose(TAG,"setDirAndReplyType msgBody="+msgBody+"    preDefindMessage="+preDefindMessage);
            if(preDefindMessage.equals(msgBody)){
                // Index 5, the sixth entry, has no case, so matching it leaves both codes at 0;
                // indexes 1 and 3 set the literal codes 5 and 6, which have no named constant in
                // SipMessage.
                switch(i){
                    case 0:
                        setDirectionType(0);
                        setReplyType(SipMessage.CALLER_RESPONSE_TYPE_CALLBACK);
                        Logger3.verbose(TAG, "setDirAndReplyType directionType=0,replyType=4 message = I will call you back later");
                        break;
                    case 1:
                        setReplyType(5);
                        Logger3.verbose(TAG, "setDirAndReplyType replyType=5 message = In a meeting");
                        break;
                    case 2:
                        setReplyType(SipMessage.CALLER_RESPONSE_TYPE_NO);
                        Logger3.verbose(TAG,"setDirAndReplyType replyType=2 message = on my way");
                        break;
                    case 3:
                        setReplyType(6);
                        Logger3.verbose(TAG,"setDirAndReplyType replyType=6 message = I am on the other line");
                        break;
                    case 4:
                        setReplyType(SipMessage.CALLER_RESPONSE_TYPE_CALLBACK);
                        setDirectionType(1);
                        Logger3.verbose(TAG,"setDirAndReplyType directionType=1,replyType=4 message = Please call me later");
                        break;
                }
            }
        }
    }
    
    public int getAttr_RepTp()
    {
        return m_replyType;
    }

    public void setReplyType(int replyType)
    {
        m_replyType = replyType;
    }

    public final int getAttr_Vl()
    {
        return m_timeValue;
    }

    public void setTimeValue(int timeValue)
    {
        m_timeValue = timeValue;
    }

    public final int getAttr_Units()
    {
        return m_timeUnits;
    }

    public void setTimeUnits(int timeUnits)
    {
        m_timeUnits = timeUnits;
    }

    public final int getAttr_Dir()
    {
        return m_directionType; 
    }

    public void setDirectionType(int directionType)
    {
        m_directionType = directionType; 
    } 

    public final String getAttr_Bdy()
    {
        return m_replyMessage; 
    }

    public void setReplyMessage(String replyMessage)
    {
        m_replyMessage = replyMessage; 
    } 
    
    
}
