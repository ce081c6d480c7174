package e.a.a;

import c.ac;
import c.w;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import e.e_2;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * Convert objects to JSON
 */
final class b_2<T> implements e_2 {

    private static final w MEDIA_TYPE = w.b("application/json; charset=UTF-8");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Gson gson;
    private final TypeAdapter<T> adapter;

    @Override
    public Object a(Object o) throws IOException {
        return toRequestBody((T) o);
    }

    b_2(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    public ac toRequestBody(T value) throws IOException {
        d.c_2 buffer = new d.c_2();
        OutputStreamWriter writer = new OutputStreamWriter(buffer.d(), UTF_8);
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        adapter.write(jsonWriter, value);
        jsonWriter.close();
        return ac.a(MEDIA_TYPE, buffer.p());
    }
}
