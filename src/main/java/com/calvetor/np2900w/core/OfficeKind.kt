package com.calvetor.np2900w.core

/** Тип офисного документа: текстовый или табличный. */
enum class OfficeKind { Writer, Calc }
