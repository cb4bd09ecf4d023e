package encoding;

import org.junit.Test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class FieldDescriptorTest {
    @Retention(RetentionPolicy.RUNTIME)
    @interface Tag {
        int value();
    }

    /**
     * These fields only carry a Tag. Their value 0 is never read.
     */
    @Tag(1)
    private static final int one = 0;
    @Tag(2)
    private static final int two = 0;

    private static Tag tag(String field) throws Exception {
        return FieldDescriptorTest.class.getDeclaredField(field).getAnnotation(Tag.class);
    }

    @Test
    public void builderKeepsOneAnnotationPerTypeAndBuiltDescriptorsDontChange() throws Exception {
        FieldDescriptor.Builder builder = FieldDescriptor.builder("name").addAnnotation(tag("one"));
        FieldDescriptor first = builder.build();
        // A second Tag replaces the first in the builder, so the next build holds value 2.
        builder.addAnnotation(tag("two"));

        // The descriptor built earlier still holds the first Tag. Adding to the builder afterwards
        // does not reach it.
        assertSame(tag("one"), first.getAnnotation(Tag.class));
        assertEquals(2, builder.build().getAnnotation(Tag.class).value());
        assertNull(FieldDescriptor.of("name").getAnnotation(Tag.class));
    }

    @Test
    public void equalityNeedsNameAndAnnotations() throws Exception {
        FieldDescriptor tagged = FieldDescriptor.builder("name").addAnnotation(tag("one")).build();

        assertEquals(FieldDescriptor.of("name"), FieldDescriptor.builder("name").build());
        // Tags read from the same field are equal, so both descriptors compare and hash alike.
        assertEquals(tagged, FieldDescriptor.builder("name").addAnnotation(tag("one")).build());
        assertEquals(tagged.hashCode(), FieldDescriptor.builder("name").addAnnotation(tag("one")).build().hashCode());
        assertNotEquals(tagged, FieldDescriptor.of("name"));
        assertNotEquals(FieldDescriptor.of("name"), FieldDescriptor.of("other"));
    }
}
