// Stand-in for the native phone parser's RegionalInfo objects under Robolectric (see
// ShadowRegionalInfo): each native reference names an entry of ShadowRegionalInfo's table.
package natives;

import com.ixlevan.phoneparser.RegionalInfoCppProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = RegionalInfoCppProxy.class, isInAndroidSdk = false)
public class ShadowRegionalInfoCppProxy {
    @Implementation
    protected String native_getAreaCode(long nativeRef) {
        return ShadowRegionalInfo.AREA_CODES.get(nativeRef);
    }

    @Implementation
    protected boolean native_hasBan(long nativeRef) {
        String areaCode = ShadowRegionalInfo.AREA_CODES.get(nativeRef);
        return areaCode == null || areaCode.isEmpty();
    }

    @Implementation
    protected void nativeDestroy(long nativeRef) {
        ShadowRegionalInfo.AREA_CODES.remove(nativeRef);
    }
}
