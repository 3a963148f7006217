/*
 * Nests a single PrescriptionBean, which holds prescription id, qty, usage, dosage, diagnosis and
 * a list of ItemsBean drug lines. Reading a drug line goes through getPrescription, then getItems,
 * then the item's getters, and each step can return null.
 */
package com.brirovik.model;

import java.util.List;

public class Confirm {
	private PrescriptionBean prescription;
	public PrescriptionBean getPrescription() {
		return prescription;
	}

	/**
	 * A static nested class, so it can exist without an enclosing Confirm. All its values are
	 * strings, with getters only.
	 */
	public static class PrescriptionBean {
		private String prescriptionId;
		private String qty;
		private String usage;
		private String dosage;
		private String diagnosis;
		private List<ItemsBean> items;
		public String getPrescriptionId() {
			return prescriptionId;
		}
		public String getQty() {
			return qty;
		}
		public String getUsage() {
			return usage;
		}
		public String getDosage() {
			return dosage;
		}
		public String getDiagnosis() {
			return diagnosis;
		}
		public List<ItemsBean> getItems() {
			return items;
		}

		/**
		 * One drug line with item and drug ids, name, opt, qty, unit, dosage and usage. It has the
		 * same fields as Drug but no setters.
		 */
		public static class ItemsBean {
			private String itemId;
			private String drugId;
			private String drugName;
			private String opt;
			private String qty;
			private String unit;
			private String dosage;
			private String usage;
			public String getItemId() {
				return itemId;
			}
			public String getDrugId() {
				return drugId;
			}
			public String getDrugName() {
				return drugName;
			}
			public String getOpt() {
				return opt;
			}
			public String getQty() {
				return qty;
			}
			public String getUnit() {
				return unit;
			}
			public String getDosage() {
				return dosage;
			}
			public String getUsage() {
				return usage;
			}
		}
	}
}
