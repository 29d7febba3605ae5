// Stand-in for the host platform: entity types made on first use, fields from platform/references.properties and fields.properties.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Properties REFERENCES = load("platform/references.properties");
    private static final Properties FIELDS = load("platform/fields.properties");

    public static MainEntityType getDataEntityType(String entityName) {
        String key = entityName.toLowerCase(Locale.ROOT);
        MainEntityType type = TYPES.get(key);
        if (type == null) {
            // Any entity name yields a type in this stub, built from the two properties files,
            // while the platform reads the entity's published metadata.
            type = new MainEntityType(key);
            MainEntityType known = TYPES.putIfAbsent(key, type);
            if (known != null) {
                return known;
            }
            for (String field : FIELDS.getProperty(key, "").split(",")) {
                if (!field.isBlank()) {
                    type.registerProperty(field.trim(), null);
                }
            }
            String prefix = key + ".";
            for (String name : REFERENCES.stringPropertyNames()) {
                if (name.startsWith(prefix)) {
                    type.registerProperty(name.substring(prefix.length()), null);
                }
            }
        }
        return type;
    }

    /** Forgets the types made so far, and with them the fields that they learnt from values. */
    public static void clear() {
        TYPES.clear();
    }

    /** "entity.field" first, then "field" alone; null when the field is not a reference. */
    static String getReferenceEntity(String entityName, String field) {
        String key = field.toLowerCase(Locale.ROOT);
        String entity = REFERENCES.getProperty(entityName + "." + key);
        return entity != null ? entity : REFERENCES.getProperty(key);
    }

    private static Properties load(String resource) {
        Properties properties = new Properties();
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
        return properties;
    }
}
