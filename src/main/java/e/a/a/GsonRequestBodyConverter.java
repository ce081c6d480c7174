/*
 * Turns a value into a JSON request body. The adapter writes it through a Gson JsonWriter into an
 * in-memory okio buffer as UTF-8, and the buffered bytes become a body tagged application/json.
 */
package e.a.a;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import retrofit2.Converter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * Convert objects to JSON
 */
final class GsonRequestBodyConverter<T> implements Converter {

    /**
     * The charset in this media type matches the UTF_8 encoding used by the writer below.
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Gson gson;
    private final TypeAdapter<T> adapter;

    @Override
    public Object convert(Object o) throws IOException {
        // The argument is cast to T before delegating, since convert takes a plain Object.
        return toRequestBody((T) o);
    }

    GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    public RequestBody toRequestBody(T value) throws IOException {
        okio.Buffer buffer = new okio.Buffer();
        OutputStreamWriter writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        adapter.write(jsonWriter, value);
        // Closing the JsonWriter flushes the writer chain into the buffer, so the bytes must be
        // read only after this call.
        jsonWriter.close();
        return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
    }
}
