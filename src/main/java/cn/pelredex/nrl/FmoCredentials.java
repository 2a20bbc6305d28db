package cn.pelredex.nrl;

import com.google.gson.JsonObject;

/** The FMO login material: the issued certificates, the Ed25519 seed and the server they are used with. */
public final class FmoCredentials {
    public JsonObject userCert;
    public JsonObject intermediateCert;
    public byte[] seed;
    public ServerRegistration server;
}
