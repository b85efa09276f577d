/*
 * Converts between Instant and MySQL-style date-time text, and registers that conversion with
 * Jackson. The module's serializer and deserializer both call the two static converters, so JSON
 * and SQL share one format.
 */
package com.syvilin.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.time.Instant;

import org.apache.commons.lang3.StringUtils;

public class InstantModule {
    public static final SimpleModule INSTANCE;

    static {
        INSTANCE = new SimpleModule();

        INSTANCE.addSerializer(Instant.class, new StdSerializer<Instant>(Instant.class) {
            @Override
            public void serialize(Instant instant, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
                jsonGenerator.writeString(instantToSqlDateTime(instant));
            }
        });
        INSTANCE.addDeserializer(Instant.class, new StdDeserializer<Instant>(Instant.class) {
            @Override
            public Instant deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
                return sqlDateTimeToInstant(jsonParser.getValueAsString());
            }
        });
    }

    public static String nowToSqlDateTime() {
        return instantToSqlDateTime(Instant.now());
    }

    public static String instantToSqlDateTime(Instant instant) {
        if (instant == null) return null;
        // Instant.toString gives UTC text with a T between date and time and a trailing Z.
        // Swapping T for a space and dropping Z yields yyyy-MM-dd HH:mm:ss, with a fraction only
        // when nonzero.
        return instant.toString().replace("T", " ").replace("Z", "");
    }

    public static Instant sqlDateTimeToInstant(String jsonText) {
        if (StringUtils.isBlank(jsonText)) return null;
        // Reverses the step above by restoring T and Z, so the text is read as UTC. Blank input
        // gives null, and malformed text throws DateTimeParseException.
        return Instant.parse(jsonText.replace(" ", "T") + "Z");
    }
}
