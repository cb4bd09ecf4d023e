/*
 * Names one encoded field and carries annotations keyed by their annotation type. The static
 * factory with only a name gives a descriptor without annotations. The Builder collects
 * annotations through addAnnotation, where a later annotation of the same type replaces the
 * earlier one, and build copies them into an unmodifiable map, so later builder calls leave
 * descriptors already built unchanged. Equality and hash code cover both the name and the
 * annotation map.
 */
package encoding;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {

  public static Builder builder(String name) {
    return new Builder(name);
  }

  public static FieldDescriptor of(String name) {
    return new FieldDescriptor(name, Collections.<Class<?>, Object>emptyMap());
  }

  private final String name;
  private final Map<Class<?>, Object> properties;

  private FieldDescriptor(String name, Map<Class<?>, Object> properties) {
    this.name = name;
    this.properties = properties;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns null when no annotation of that type was added; the unchecked cast holds because each
   * key is the stored annotation's own annotationType.
   */
  public <T extends Annotation> T getAnnotation(Class<T> annotationType) {
    return (T) properties.get(annotationType);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FieldDescriptor)) {
      return false;
    }
    FieldDescriptor that = (FieldDescriptor) o;
    return this.name.equals(that.name) && this.properties.equals(that.properties);
  }

  @Override
  public int hashCode() {
    return name.hashCode() * 31 + properties.hashCode();
  }

  @Override
  public String toString() {
    // Prints only the annotation values, not their type keys.
    return "FieldDescriptor{"
        + "name=" + name
        + ", properties=" + properties.values()
        + "}";
  }

  public static final class Builder {

    private final String name;
    private Map<Class<?>, Object> properties = null;

    Builder(String name) {
      this.name = name;
    }

    public FieldDescriptor build() {
      return new FieldDescriptor(
          name,
          properties == null
              ? Collections.<Class<?>, Object>emptyMap()
              : Collections.<Class<?>, Object>unmodifiableMap(
                  new HashMap<Class<?>, Object>(properties)));
    }

    public <T extends Annotation> Builder addAnnotation(T annotation) {
      if (properties == null) {
        properties = new HashMap<>();
      }
      properties.put(annotation.annotationType(), annotation);
      return this;
    }
  }
}
