package com.android.soulsense.modle;

import java.io.Serializable;

/**
 * Operation config. The share values of the swiper entries are kept in AppPreferences as JSON
 * and read back as ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo.
 */
public class ConfigInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private OperationBean operation;

	public OperationBean getOperation() {
		return operation;
	}
	public void setOperation(OperationBean operation) {
		this.operation = operation;
	}
	public static class OperationBean implements Serializable {
		private static final long serialVersionUID = 1L;
		private SwiperBean swiper;

		public SwiperBean getSwiper() {
			return swiper;
		}
		public void setSwiper(SwiperBean swiper) {
			this.swiper = swiper;
		}
		public static class SwiperBean implements Serializable {
			private static final long serialVersionUID = 1L;
			private AllBean all;

			public AllBean getAll() {
				return all;
			}
			public void setAll(AllBean all) {
				this.all = all;
			}
			public static class AllBean implements Serializable {
				private static final long serialVersionUID = 1L;
				private ShareInfo share;

				public ShareInfo getShare() {
					return share;
				}
				public void setShare(ShareInfo share) {
					this.share = share;
				}
				public static class ShareInfo implements Serializable {
					private static final long serialVersionUID = 1L;
					private String title;
					private String url;
					private String img;
					private String descript;

					public String getTitle() {
						return title;
					}
					public void setTitle(String title) {
						this.title = title;
					}
					public String getUrl() {
						return url;
					}
					public void setUrl(String url) {
						this.url = url;
					}
					public String getImg() {
						return img;
					}
					public void setImg(String img) {
						this.img = img;
					}
					public String getDescript() {
						return descript;
					}
					public void setDescript(String descript) {
						this.descript = descript;
					}
				}
			}
		}
	}
}
