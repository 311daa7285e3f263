package com.fenroza.app;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;

/**
 * Gson converter that parses replies in lenient mode, so slightly malformed JSON is still
 * accepted.
 */
public final class LenientGsonConverter extends GsonConverter {
    private Gson gson;

    public LenientGsonConverter(Gson gson) {
        super(gson);
        this.gson = gson;
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        Object result;
        try {
            // Parse leniently; on a read error fall back to the default converter
            JsonReader jsonReader = new JsonReader(new InputStreamReader(body.in()));
            // lenient is set before reading. It must be set before parsing starts to take effect.
            jsonReader.setLenient(true);
            result = gson.fromJson(jsonReader, type);
        } catch (IOException e) {
            e.printStackTrace();
            return super.fromBody(body, type);
        } catch (JsonParseException e) {
            try {
                body.in().close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            throw e;
        }
        // After a successful parse the body is closed here. A failure to close is logged, and the
        // parsed result is still returned.
        try {
            body.in().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
