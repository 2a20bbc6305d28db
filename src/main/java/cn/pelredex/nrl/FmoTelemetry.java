package cn.pelredex.nrl;

/** 简单条目：FMO 遥测的 UID、呼号、频率。 */
public final class FmoTelemetry { public String callsign; public int uid; public float frequency; }
