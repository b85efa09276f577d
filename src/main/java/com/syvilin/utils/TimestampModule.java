/*
 * Gives java.sql.Timestamp the same JSON date-time text as Instant by converting through Instant
 * and reusing the InstantModule helpers. Both directions are registered in this module's own
 * Jackson module. A mapper must register it separately from the Instant module to cover Timestamp
 * fields.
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
import java.sql.Timestamp;

import org.apache.commons.lang3.StringUtils;

public class TimestampModule {
    public static final SimpleModule INSTANCE = new SimpleModule();

    static {
        INSTANCE.addSerializer(Timestamp.class, new StdSerializer<Timestamp>(Timestamp.class) {
            @Override
            public void serialize(Timestamp instant, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
                jsonGenerator.writeString(instantToSqlDateTime(instant));
            }
        });
        INSTANCE.addDeserializer(Timestamp.class, new StdDeserializer<Timestamp>(Timestamp.class) {
            @Override
            public Timestamp deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
                return sqlDateTimeToTimestamp(jsonParser.getValueAsString());
            }
        });
    }

    public static String instantToSqlDateTime(Timestamp timestamp) {
        if (timestamp == null) return null;
        // Going through toInstant means the text is always written in UTC, whatever the default
        // time zone.
        return InstantModule.instantToSqlDateTime(timestamp.toInstant());
    }

    public static Timestamp sqlDateTimeToTimestamp(String jsonText) {
        // Blank text is checked here as well, because Timestamp.from throws on a null Instant.
        if (StringUtils.isBlank(jsonText)) return null;
        return Timestamp.from(InstantModule.sqlDateTimeToInstant(jsonText));
    }
}
