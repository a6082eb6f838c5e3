/*
 * Converts between Java objects and JSON text through two shared Jackson mappers built once in the
 * static block. JSON_MAPPER serves the API. It ignores unknown properties and writes every
 * date-time type as a UTC string ending in Z with milliseconds. It reads LocalDateTime,
 * ZonedDateTime and OffsetDateTime only from such strings and shifts them into the JVM default
 * zone. It writes Long and BigDecimal values as strings. JSON_MAPPER2 keeps Jackson defaults and
 * backs the methods whose names end in 2. Every call that goes through wrap reaches the caller
 * only as an unchecked exception.
 */
package kd.bos.open.v3.core.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.ser.std.DateSerializer;
import com.fasterxml.jackson.databind.ser.std.NumberSerializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.engine.SizeLimitOutputStream;
import kd.bos.openapi.common.util.CheckedSupplier;
import kd.bos.openapi.common.util.StringUtil;

public class JacksonHelper {

    //仅时间
    private static final String TIME_FORMAT = "HH:mm:ss";
    //仅日期
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    //含时分秒的时间，尾部带[Z]为标识
    private static final String DESER_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    //含时分秒的时间
    private static final String SER_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";


    /**
     * Starting capacity of the byte buffer in the size-limited writeValueAsString, so payloads up
     * to 640K never make the buffer grow.
     */
    private static final int INITIAL_SIZE = 1024 * 640;// 初始大小 = 640K
    /**
     * Buffer size of the BufferedOutputStream placed in front of SizeLimitOutputStream.
     */
    private static final int BUFFER_SIZE = 1024 * 16;// 缓存 = 16K

    /**
     * Configured once in the static block and afterwards only read, so this single instance serves
     * every unsuffixed method on all threads.
     */
    private static final JsonMapper JSON_MAPPER;
    /**
     * Has Jackson defaults plus Jdk8Module and JavaTimeModule, so unknown properties fail the read
     * and java.time values are written as numeric timestamps rather than as Z strings.
     */
    private static final JsonMapper JSON_MAPPER2;

    // 初始化jsonMapper设置
    static {
        JSON_MAPPER = new JsonMapper();
        // 时区使用UTC
        JSON_MAPPER.setTimeZone(TimeZone.getTimeZone("UTC"));
        //忽略反序列化时其他属性
        JSON_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        //关闭timestamp序列化
        JSON_MAPPER.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

        //local datetime 序列化处理
        SimpleModule localDateTimeModule = new SimpleModule();
        // Each serializer here emits SER_DATETIME_FORMAT in UTC, and each deserializer accepts
        // only a UTC string ending in Z.
        localDateTimeModule.addSerializer(LocalDateTime.class, new LocalDateTimeUtcSerializer());
        localDateTimeModule.addDeserializer(LocalDateTime.class, new LocalDateTimeUtcDeserializer());

        //zoned datetime 序列化处理
        SimpleModule zonedDateTimeModule = new SimpleModule();
        zonedDateTimeModule.addSerializer(ZonedDateTime.class, new ZonedDateTimeUtcSerializer());
        zonedDateTimeModule.addDeserializer(ZonedDateTime.class, new ZonedDateTimeUtcDeserializer());


        //offset date time 序列化处理
        SimpleModule offsetDateTimeModule = new SimpleModule();
        offsetDateTimeModule.addSerializer(OffsetDateTime.class, new OffsetDateTimeUtcSerializer());
        offsetDateTimeModule.addDeserializer(OffsetDateTime.class, new OffsetDateTimeUtcDeserializer());


        //instant 序列化处理
        SimpleModule instantModule = new SimpleModule();
        instantModule.addSerializer(Instant.class, new InstantUtcSerializer());

        // Date values use the same pattern and zone, so a Date and an Instant for the same moment
        // produce identical text.
        SimpleDateFormat dateFormat = new SimpleDateFormat(SER_DATETIME_FORMAT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        JavaTimeModule jt = new JavaTimeModule();
        // The Date serializer is added to the JavaTimeModule instance rather than to a module of
        // its own; false turns off timestamp output, so dateFormat is always used.
        jt.addSerializer(Date.class, new DateSerializer(false, dateFormat));


        JSON_MAPPER.registerModule(new Jdk8Module());
        JSON_MAPPER.registerModule(jt);
        JSON_MAPPER.registerModule(localDateTimeModule);
        JSON_MAPPER.registerModule(zonedDateTimeModule);
        JSON_MAPPER.registerModule(offsetDateTimeModule);
        JSON_MAPPER.registerModule(instantModule);


        // 序列化为string
        SimpleModule module = new SimpleModule();
        // Boxed and primitive longs become JSON strings, e.g. 9007199254740993 is written as
        // "9007199254740993", so clients that parse numbers as doubles keep every digit;
        // BigDecimal likewise keeps its exact digits.
        module.addSerializer(Long.class, ToStringSerializer.instance);
        module.addSerializer(long.class, ToStringSerializer.instance);
        module.addSerializer(NumberSerializer.bigDecimalAsStringSerializer());
        JSON_MAPPER.registerModule(module);


        // No time zone, feature or number-to-string setup is applied here, so the 2 methods differ
        // from the others for dates, longs and decimals.
        JSON_MAPPER2 = new JsonMapper();
        JSON_MAPPER2.registerModule(new Jdk8Module());
        JSON_MAPPER2.registerModule(new JavaTimeModule());

    }

    public static <T> T readValue(String jsonString, Class<T> valueType) {
        // Input that StringUtil.isEmpty reports as empty short-circuits to null without reaching
        // Jackson; malformed JSON surfaces as the RuntimeException built by wrap.
        return StringUtil.isEmpty(jsonString) ? null : wrap(() -> JSON_MAPPER.readValue(jsonString, valueType));
    }

    public static <T> T readValue(Reader src, Class<T> valueType) {
        // Unlike the String overloads this one has no empty check, so an empty reader reaches
        // Jackson and its failure comes back through wrap.
        return wrap(() -> JSON_MAPPER.readValue(src, valueType));
    }

    public static <T> T readValue2(String jsonString, Class<T> valueType) {
        return StringUtil.isEmpty(jsonString) ? null : wrap(() -> JSON_MAPPER2.readValue(jsonString, valueType));
    }

    public static <T> T readValue(String jsonString, KTypeReference<T> valueTypeRef) {
        // The type-reference overload serves generic targets such as a List of Map, which a Class
        // cannot express because of erasure.
        return StringUtil.isEmpty(jsonString) ? null : wrap(() -> JSON_MAPPER.readValue(jsonString, valueTypeRef));
    }

    public static <T> T readValue2(String jsonString, KTypeReference<T> valueTypeRef) {
        return StringUtil.isEmpty(jsonString) ? null : wrap(() -> JSON_MAPPER2.readValue(jsonString, valueTypeRef));
    }

    public static String writeValueAsString(Object obj) {
        // Null input yields a Java null, not the JSON text null.
        return obj == null ? null : wrap(() -> JSON_MAPPER.writeValueAsString(obj));
    }

    public static String writeValueAsString2(Object obj) {
        return obj == null ? null : wrap(() -> JSON_MAPPER2.writeValueAsString(obj));
    }

    public static void writeValue(Writer writer, Object obj) {
        try {
            // This call does not go through wrap: IO failures become a RestApiException with
            // status 500, and a null obj is written as the JSON literal null.
            JSON_MAPPER.writeValue(writer, obj);
        } catch (IOException e) {
            throw new RestApiException("failed to write json :", e, HttpStatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 序列化对象为字符串，maxSize大于0时限制输出大小
     */
    public static String writeValueAsString(final Object obj, final int maxSize) {
        return obj == null ? null : wrap(() -> {
            // A zero or negative limit means no limit, and the call falls back to plain in-memory
            // serialization.
            if (maxSize <= 0) {
                return writeValueAsString(obj);
            }
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream(INITIAL_SIZE)) {
                try (OutputStream os = new SizeLimitOutputStream(baos, maxSize)) {
                    // Bytes flow from JSON_MAPPER through the 16K buffer and
                    // SizeLimitOutputStream(maxSize) into baos. The nested try blocks close them
                    // in reverse order after the result string is built.
                    try (BufferedOutputStream bos = new BufferedOutputStream(os, BUFFER_SIZE)){
                        // write byte[] to output stream
                        JSON_MAPPER.writeValue(bos, obj);
                        // Pushes any bytes still held in the 16K buffer down to baos; reading baos
                        // before this could return truncated JSON.
                        bos.flush();
                        // Jackson writes byte output as UTF-8 by default, so the bytes are decoded
                        // with the same charset.
                        return baos.toString("UTF-8");
                    }
                }
            }

        });
    }

    public static String writeValueAsPrettyString(final Object obj) {
        return obj == null ? null
                : wrap(() -> JSON_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(obj));
    }

    public static <T> T convertValue(Object obj, KTypeReference<T> type) {
        // This call is not wrapped, so a conversion failure propagates as Jackson's
        // IllegalArgumentException rather than the exception built by wrap.
        return obj == null ? null : JSON_MAPPER.convertValue(obj, type);
    }

    public static JsonNode readTree(String content) {
        // A null string maps to the NullNode singleton so callers always get a node; an empty
        // string is still passed to Jackson.
        if (content == null) {
            return NullNode.getInstance();
        }
        return wrap(() -> JSON_MAPPER.readTree(content));
    }

    private static class LocalDateTimeUtcSerializer extends StdSerializer<LocalDateTime> {

        /**
         * The UTC override zone lets this formatter print an Instant directly, and XXX prints Z
         * for a zero offset.
         */
        private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(SER_DATETIME_FORMAT).withZone(ZoneOffset.UTC);

        protected LocalDateTimeUtcSerializer() {
            super(LocalDateTime.class);
        }

        @Override
        public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            // The LocalDateTime is taken as wall-clock time in the JVM default zone, e.g. 10:00:00
            // on a UTC+8 server is written as 02:00:00.000Z.
            ZonedDateTime zonedDateTime = value.atZone(ZoneId.systemDefault());
            Instant instant = zonedDateTime.toInstant();
            gen.writeString(formatter.format(instant));
        }
    }

    private static class LocalDateTimeUtcDeserializer extends StdDeserializer<LocalDateTime> {

        /**
         * The quoted 'Z' is matched only as a literal, so the text carries no parsed offset; the
         * UTC override zone is what lets Instant.from resolve it.
         */
        private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DESER_DATETIME_FORMAT).withZone(ZoneOffset.UTC);

        protected LocalDateTimeUtcDeserializer() {
            super(LocalDateTime.class);
        }

        @Override
        public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt)
                throws IOException {

            String dateStr = p.getText();
            // The text must match exactly, milliseconds included; a value with +08:00 or with no
            // fraction fails to parse.
            Instant instant = Instant.from(formatter.parse(dateStr));
            // This mirrors the serializer: 02:00:00.000Z becomes 10:00:00 on a UTC+8 server, so a
            // value round-trips unchanged on one JVM.
            return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        }
    }

    private static class ZonedDateTimeUtcSerializer extends StdSerializer<ZonedDateTime> {

        private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(SER_DATETIME_FORMAT).withZone(ZoneOffset.UTC);

        protected ZonedDateTimeUtcSerializer() {
            super(ZonedDateTime.class);
        }

        @Override
        public void serialize(ZonedDateTime value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            // The value's zone is discarded; only its instant is written, in UTC.
            gen.writeString(formatter.format(value.toInstant()));
        }
    }

    private static class ZonedDateTimeUtcDeserializer extends StdDeserializer<ZonedDateTime> {

        private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DESER_DATETIME_FORMAT).withZone(ZoneOffset.UTC);

        protected ZonedDateTimeUtcDeserializer() {
            super(ZonedDateTime.class);
        }

        @Override
        public ZonedDateTime deserialize(JsonParser p, DeserializationContext ctxt)
                throws IOException {

            String dateStr = p.getText();
            Instant instant = Instant.from(formatter.parse(dateStr));
            // The result carries the JVM default zone, not UTC.
            return instant.atZone(ZoneId.systemDefault());
        }
    }

    private static class OffsetDateTimeUtcSerializer extends StdSerializer<OffsetDateTime> {

        private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(SER_DATETIME_FORMAT).withZone(ZoneOffset.UTC);

        protected OffsetDateTimeUtcSerializer() {
            super(OffsetDateTime.class);
        }

        @Override
        public void serialize(OffsetDateTime value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            // The override zone converts the value to UTC before printing, so 10:00 at +08:00 is
            // written as 02:00:00.000Z.
            gen.writeString(value.format(formatter));
        }
    }

    private static class OffsetDateTimeUtcDeserializer extends StdDeserializer<OffsetDateTime> {

        private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(SER_DATETIME_FORMAT).withZone(ZoneOffset.UTC);

        protected OffsetDateTimeUtcDeserializer() {
            super(OffsetDateTime.class);
        }

        @Override
        public OffsetDateTime deserialize(JsonParser p, DeserializationContext ctxt)
                throws IOException {
            // 仅接受以Z结尾的UTC时间
            String dateStr = p.getText();
            // The pattern's XXX would also accept offsets such as +08:00; this check narrows the
            // input to UTC text only.
            if (!dateStr.endsWith("Z")) {
                String defaultErrorMessage = "Text '" + dateStr + "' could not be parsed by " + DESER_DATETIME_FORMAT;
                throw new DateTimeParseException(defaultErrorMessage, dateStr, dateStr.length());
            }
            OffsetDateTime utcOffsetDateTime = OffsetDateTime.parse(dateStr, formatter);
            // The parsed UTC value is re-expressed at the JVM default offset for the same instant.
            return utcOffsetDateTime.atZoneSameInstant(ZoneId.systemDefault()).toOffsetDateTime();
        }
    }

    private static class InstantUtcSerializer extends StdSerializer<Instant> {

        private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(SER_DATETIME_FORMAT).withZone(ZoneOffset.UTC);

        protected InstantUtcSerializer() {
            super(Instant.class);
        }

        @Override
        public void serialize(Instant value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            // SSS keeps only three fraction digits, so micro- and nanoseconds are dropped. Instant
            // reads are left to JavaTimeModule, since no Instant deserializer is registered here.
            gen.writeString(formatter.format(value));
        }
    }

    /**
     * Runs a Jackson call and lets unchecked exceptions through untouched. Anything else,
     * including IOException and Error, is wrapped in a RuntimeException that keeps the original
     * message and cause.
     */
    private static <T> T wrap(final CheckedSupplier<T> supplier) {
        try {
            return supplier.get();
        } catch (final Throwable e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
