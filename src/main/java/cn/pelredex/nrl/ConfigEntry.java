package cn.pelredex.nrl;

/** 简单条目：计数、标签、权重。 */
public final class ConfigEntry { public String label; public int count; public float weight; }
