package com.ixdetix.title.main;

import io.dcloud.PandoraEntry;

/**
 * 描述：启动页，进入 5+ 运行时
 */
public class MyPandoraEntry extends PandoraEntry {
}
