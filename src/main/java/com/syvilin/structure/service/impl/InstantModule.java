/*
 * Provides a Jackson module that writes and reads Instant values as SQL-style UTC date-time text,
 * plus static helpers for the same conversion. The serializer and deserializer both delegate to
 * those helpers, so JSON text and SQL parameter text use one format.
 */
package com.syvilin.structure.service.impl;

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
    public static final SimpleModule INSTANCE = new SimpleModule();

    static {
        INSTANCE.addSerializer(Instant.class, new StdSerializer<Instant>(Instant.class) {
            @Override
            public void serialize(Instant instant, final JsonGenerator jsonGenerator, final SerializerProvider serializerProvider) throws IOException {
                jsonGenerator.writeString(instantToSqlDateTime(instant));
            }
        });
        INSTANCE.addDeserializer(Instant.class, new StdDeserializer<Instant>(Instant.class) {
            @Override
            public Instant deserialize(final JsonParser jsonParser, final DeserializationContext deserializationContext) throws IOException {
                return sqlDateTimeToInstant(jsonParser.getValueAsString());
            }
        });
    }

    /**
     * Used for timestamp parameters in SQL statements, such as the created and modified columns of
     * definition rows.
     */
    public static String nowToSqlDateTime() {
        return instantToSqlDateTime(Instant.now());
    }

    /**
     * Null in gives null out, so absent values stay absent.
     */
    public static String instantToSqlDateTime(Instant instant) {
        if (instant == null) {
            return null;
        }
        // Text of the form yyyy-MM-ddTHH:mm:ss.SSSZ becomes yyyy-MM-dd HH:mm:ss.SSS by swapping T
        // for a space and dropping Z; Instant.toString prints fraction digits only when present,
        // so the length varies.
        return instant.toString().replace("T", " ").replace("Z", "");
    }

    public static Instant sqlDateTimeToInstant(String jsonText) {
        // Null, empty or whitespace-only text yields null instead of a parse error.
        if (StringUtils.isBlank(jsonText)) return null;
        // Restores T and Z to undo instantToSqlDateTime; text with no time part fails with
        // DateTimeParseException.
        return Instant.parse(jsonText.replace(" ", "T") + "Z");
    }
}
