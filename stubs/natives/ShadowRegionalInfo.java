// Stand-in for the native phone parser's RegionalInfo factory under Robolectric: the area code of
// a country's dialing plan is the digits that the user entered, without the national trunk
// prefix 0; a text with no digits left gives no area code and counts as barred.
package natives;

import com.ixlevan.phoneparser.RegionalInfo;
import com.ixlevan.phoneparser.RegionalInfoCppProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = RegionalInfo.class, isInAndroidSdk = false)
public class ShadowRegionalInfo {
    static final Map<Long, String> AREA_CODES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_REF = new AtomicLong();

    @Implementation
    protected static RegionalInfo getRegionalInfo(long countryId, String canonical) {
        String digits = canonical == null ? "" : canonical.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
        long ref = NEXT_REF.incrementAndGet();
        AREA_CODES.put(ref, digits);
        try {
            Constructor<RegionalInfoCppProxy> constructor = RegionalInfoCppProxy.class.getDeclaredConstructor(long.class);
            constructor.setAccessible(true);
            return constructor.newInstance(ref);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
