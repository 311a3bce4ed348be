package net.torvonia.app.xstapp.model.clouddisk;

// 云盘中文件和文件夹的共同类型
public interface CloudIterm {
}
