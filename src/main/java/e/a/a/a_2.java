package e.a.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import e.e_2;
import e.m;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import c.ac;
import c.ae;

/**
 * Creates converters that use Gson for response and request bodies.
 */
public final class a_2 extends e_2.a_2 {
  /**
   * Create an instance using {@code gson} for conversion.
   */
  public static a_2 create(Gson gson) {
    if (gson == null) throw new NullPointerException("gson == null");
    return new a_2(gson);
  }

  private final Gson gson;

  private a_2(Gson gson) {
    this.gson = gson;
  }

  @Override
  public e_2<ae, ?> a(Type type, Annotation[] annotations, m retrofit) {
    TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
    return new c_2<>(gson, adapter);
  }

  @Override
  public e_2<?, ac> a(Type type, Annotation[] parameterAnnotations,
      Annotation[] methodAnnotations, m retrofit) {
    TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
    return new b_2<>(gson, adapter);
  }
}
